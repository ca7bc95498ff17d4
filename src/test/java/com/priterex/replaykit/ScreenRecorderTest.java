/*
 * Tests ScreenRecorder end to end against the real ScreenRecordingService on a landscape 800x480
 * mdpi screen. Each test starts recording with a chosen mic and app setting, and answers the
 * dialogs through RecordingExample's helpers. It then checks the listener's event strings, the
 * shadow MediaRecorder's settings, the count of displays, the consent's stop count, and the
 * service's bind, unbind and stop state. The release checks cover the stop paths and the recorder
 * error path, while the refusal tests check that nothing is bound.
 */
package com.priterex.replaykit;

import static com.priterex.replaykit.RecordingExample.answer;
import static com.priterex.replaykit.RecordingExample.mediaRecorderOf;
import static com.priterex.replaykit.RecordingExample.micAnswer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import com.priterex.replaykit.internal.ScreenRecordingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import device.ScreenCaptureConsent;

/** Recording through ScreenRecorder as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScreenRecorderTest {

	/**
	 * The event queue and consent are fields, so they survive the second setUp call made inside
	 * one test.
	 */
	private final RecordingExample.Events events = new RecordingExample.Events();
	private final ScreenCaptureConsent consent = new ScreenCaptureConsent();
	private Activity activity;
	private ShadowApplication application;
	private ScreenRecordingService service;
	private ScreenRecorder recorder;
	private String path;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		application = shadowOf(activity.getApplication());
		// A new host is made on each setUp, so the service and its recorder belong to the current
		// activity.
		service = RecordingExample.startHost(activity);
		recorder = new ScreenRecorder(activity, events);
		// The replays folder does not exist yet, so recording has to create it; a later assertion
		// checks this.
		path = new File(activity.getCacheDir(), "replays/replay.mp4").getPath();
	}

	/** Starts with the mic off and allows the screen capture. */
	private ShadowMediaRecorder startWithMicOff() throws InterruptedException {
		recorder.startRecording(path, false, 0, 0.5f, false, "Recording your game");
		answer(activity, Activity.RESULT_OK, consent.resultIntent());
		assertEquals("started", events.next());
		return mediaRecorderOf(service);
	}

	/**
	 * The default display is 1; a virtual display for the capture raises the count to 2 while it
	 * exists.
	 */
	private int displayCount() {
		return activity.getSystemService(DisplayManager.class).getDisplays().length;
	}

	/** The worker releases after it has told the listener; the service stopping is its last step. */
	private void awaitServiceEnd() throws InterruptedException {
		// Polls for up to 1000 x 10 ms, about 10 seconds, for the service to stop itself.
		for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		// The final idle runs the unbind and other main-thread work posted as the task ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Recorder, virtual display and projection released; the service stopped and unbound. */
	private void assertAllReleased(ShadowMediaRecorder mediaRecorder) throws InterruptedException {
		awaitServiceEnd();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mediaRecorder.getState());
		// Back to 1 display means the virtual display was released.
		assertEquals(1, displayCount());
		// Exactly 1 stop on the projection means it was ended once and not twice.
		assertEquals(1, consent.getStopCount());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// One unbound connection is the one made by ScreenRecorder.bindService.
		assertEquals(1, application.getUnboundServiceConnections().size());
	}

	@Test
	public void recordsTheScreenWithTheMicOff() throws Exception {
		recorder.startRecording(path, false, 0, 0.5f, false, "Recording your game");
		// Runs the permission step, which with an empty list goes straight to the consent.
		shadowOf(Looper.getMainLooper()).idle();
		// No permission is asked: the first screen shown is the capture consent.
		assertEquals(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
				shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent());
		answer(activity, Activity.RESULT_OK, consent.resultIntent());

		assertEquals("started", events.next());
		assertEquals(1, application.getBoundServiceConnections().size());
		ShadowMediaRecorder mediaRecorder = mediaRecorderOf(service);
		assertEquals(path, mediaRecorder.getOutputPath());
		assertTrue(new File(path).getParentFile().isDirectory());
		// With mdpi the density is 1, so the 800dp x 480dp landscape screen is 800x480 pixels,
		// smaller than the 1280x720 profile on both axes.
		assertEquals(800, mediaRecorder.getVideoWidth());
		assertEquals(480, mediaRecorder.getVideoHeight());
		// 24 fps is the frame rate that addProfile gives every profile.
		assertEquals(24, mediaRecorder.getVideoFrameRate());
		// Worked value: quality 0 selects 720P, and a factor of 0.5 gives 1.5M + (4M - 1.5M) x 0.5
		// = 2.75M, below the 3.5M profile cap.
		assertEquals(2750000, mediaRecorder.getVideoEncodingBitRate());
		// With the mic off, the audio source stays at DEFAULT.
		assertEquals(MediaRecorder.AudioSource.DEFAULT, mediaRecorder.getAudioSource());
		// 2 displays show that the virtual display exists while recording.
		assertEquals(2, displayCount());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Recording your game", notification.extras.getString(Notification.EXTRA_TITLE));
		// The notification's small icon must be the raw resource named replaykit_service_icon; an
		// id of 0 would mean the resource is absent.
		int icon = activity.getResources().getIdentifier("replaykit_service_icon", "raw", activity.getPackageName());
		assertTrue(icon != 0);
		assertEquals(icon, notification.getSmallIcon().getResId());
	}

	@Test
	public void asksForTheMicThenRecordsItsVoice() throws Exception {
		recorder.startRecording(path, true, 0, 0.5f, false, "Recording your game");
		answer(activity, Activity.RESULT_OK, micAnswer(true));
		answer(activity, Activity.RESULT_OK, consent.resultIntent());

		assertEquals("started", events.next());
		// With the mic on and isApp false, the source is VOICE_RECOGNITION with AAC encoding.
		assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, mediaRecorderOf(service).getAudioSource());
		assertEquals(MediaRecorder.AudioEncoder.AAC, mediaRecorderOf(service).getAudioEncoder());
	}

	@Test
	public void aMicAlreadyGrantedIsNotAskedAndAnAppRecordsFromTheCamcorder() throws Exception {
		// Granting the permission beforehand means no mic dialog appears, so only the consent is
		// answered.
		application.grantPermissions(Manifest.permission.RECORD_AUDIO);
		recorder.startRecording(path, true, 0, 0.5f, true, "Recording your game");
		answer(activity, Activity.RESULT_OK, consent.resultIntent());

		assertEquals("started", events.next());
		// With isApp true, the source is CAMCORDER instead of VOICE_RECOGNITION.
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, mediaRecorderOf(service).getAudioSource());
	}

	@Test
	public void aDeniedMicFailsAndRecordsNothing() throws Exception {
		recorder.startRecording(path, true, 0, 0.5f, false, "Recording your game");
		answer(activity, Activity.RESULT_OK, micAnswer(false));

		assertEquals("failed MICROPHONE_PERMISSION_UNAVAILABLE", events.next());
		// No consent request is queued after the mic is denied.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(application.getBoundServiceConnections().isEmpty());
	}

	@Test
	public void stopReportsThePathAndReleasesEverything() throws Exception {
		// Starts with the mic off and waits for "started" before stopping.
		ShadowMediaRecorder mediaRecorder = startWithMicOff();
		recorder.stopRecording();

		assertEquals("stopped", events.next());
		assertEquals("available " + path, events.next());
		assertAllReleased(mediaRecorder);
		// The path is still returned after the unbind, from the copy kept when the task ended.
		assertEquals(path, recorder.getRecordedPath());
	}

	@Test
	public void aRefusedConsentToastsAndFails() throws Exception {
		recorder.startRecording(path, false, 0, 0.5f, false, "Recording your game");
		// A cancelled consent returns no data Intent.
		answer(activity, Activity.RESULT_CANCELED, null);

		// The refusal shows a toast with the same code the listener receives.
		assertEquals("SCREEN_RECORDING_PERMISSION_UNAVAILABLE", ShadowToast.getTextOfLatestToast());
		assertEquals("failed SCREEN_RECORDING_PERMISSION_UNAVAILABLE", events.next());
		assertTrue(application.getBoundServiceConnections().isEmpty());
	}

	@Test
	public void theSystemEndingTheProjectionStopsReportsAndReleasesEverything() throws Exception {
		ShadowMediaRecorder mediaRecorder = startWithMicOff();
		// Calls the projection's stop callback as the system would, without any call to
		// ScreenRecorder.
		consent.endBySystem();
		shadowOf(Looper.getMainLooper()).idle();

		// The recorder is stopped, not just reset, so the file is finalised and reported.
		assertEquals("stopped", events.next());
		assertEquals("available " + path, events.next());
		assertAllReleased(mediaRecorder);
	}

	@Test
	public void aFolderThatCantBeMadeFailsTheStartWithoutACrash() throws Exception {
		// A plain file named blocker makes it impossible to create a folder of that name, so
		// making the output's parent folder fails.
		File blocker = new File(activity.getCacheDir(), "blocker");
		assertTrue(blocker.createNewFile());
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Any uncaught exception on any thread is turned into a "crash" event, so a crash shows up
		// in the queue instead of being lost.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> events.queue.add("crash " + e));
		try {
			recorder.startRecording(new File(blocker, "replay.mp4").getPath(), false, 0, 0.5f, false, "Recording your game");
			answer(activity, Activity.RESULT_OK, consent.resultIntent());

			// The failure is reported as START_RECORDING_FAILED, and the projection is still
			// stopped and the service unbound.
			assertEquals("failed START_RECORDING_FAILED", events.next());
			awaitServiceEnd();
			assertEquals(1, consent.getStopCount());
			assertTrue(shadowOf(service).isStoppedBySelf());
			assertEquals(1, application.getUnboundServiceConnections().size());
			// No further event arrives within 500 ms, neither a crash nor a stray callback.
			assertNull(events.queue.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			// Restores the previous handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	public void theRecordersErrorFailsAndItsMaxDurationStops() throws Exception {
		ShadowMediaRecorder mediaRecorder = startWithMicOff();
		// Calls the recorder's error listener directly with MEDIA_RECORDER_ERROR_UNKNOWN, which
		// the listener receives as "failed UNKNOWN".
		mediaRecorder.getErrorListener().onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		assertEquals("failed UNKNOWN", events.next());
		assertAllReleased(mediaRecorder);

		// Re-running setUp gives a new activity, service and recorder, while the events queue, now
		// empty, is reused.
		setUp();
		mediaRecorder = startWithMicOff();
		// Reaching the maximum duration ends the recording like a stop, so both "stopped" and
		// "available" follow.
		mediaRecorder.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals("stopped", events.next());
		assertEquals("available " + path, events.next());
	}
}
