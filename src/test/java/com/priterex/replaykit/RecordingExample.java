/*
 * Drives one recording with the mic on, the way the engine does. It prepares a host that can
 * record and binds the service through the shadow application. It then answers the mic dialog and
 * the capture consent in that order and waits for "started". It prints the recorder's settings and
 * the notification title, then stops and waits for the "stopped" and "available" events.
 * ScreenRecorderTest reuses its static helpers.
 */
package com.priterex.replaykit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;

import com.priterex.replaykit.datatypes.RecorderProfileTest;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.internal.ScreenRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import device.ScreenCaptureConsent;

/**
 * Plays the engine for one recording with the mic on: mvn -B test -Dtest=RecordingExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RecordingExample {

	/** The host's part: a device that can record, and the service registered for binding. */
	public static ScreenRecordingService startHost(Activity activity) {
		// Adds a back camera and an MPEG-4 surface encoder, which the recording needs on this
		// device.
		RecorderProfileTest.setUpDevice();
		// A single 720P profile at 3.5 Mbps and 1280x720 gives the service a profile to choose.
		RecorderProfileTest.addProfile(CamcorderProfile.QUALITY_720P, 3500000, 1280, 720);
		ScreenRecordingService service = Robolectric.setupService(ScreenRecordingService.class);
		// After this, the activity's bindService for this component connects to this same
		// instance's binder, so the test inspects the service the recorder drives.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(activity, ScreenRecordingService.class), service.onBind(null));
		return service;
	}

	public static ShadowMediaRecorder mediaRecorderOf(ScreenRecordingService service) {
		// Reads the service's private recorder by reflection, so the field name must match the one
		// in ScreenRecordingService.
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mMediaRecorder"));
	}

	/** Answers the dialog that the activity shows as a user tapping Allow or Deny would. */
	public static void answer(Activity activity, int resultCode, Intent result) {
		// Idling first runs pending fragment transactions, so the activity has already started the
		// request being answered.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivityForResult removes the request from the queue, so each call answers
		// one dialog and the calls must follow the dialogs' order.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, result);
		// A second idle runs the work posted by delivering the result, such as showing the next
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Intent micAnswer(boolean allow) {
		// Builds the result a permission request returns, with names and grant results as parallel
		// arrays of one entry.
		return new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
	}

	/** A listener, as the engine's scripts give, that queues each callback. */
	public static class Events implements IRecordingListener {
		/**
		 * A blocking queue lets the test thread wait for callbacks that may come from a thread
		 * other than the test's.
		 */
		public final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

		private void add(String event) {
			System.out.println("listener: " + event);
			queue.add(event);
		}

		@Override public void onRecordingStarted() { add("started"); }
		@Override public void onRecordingStopped() { add("stopped"); }
		@Override public void onRecordingAvailable(String path) { add("available " + path); }
		@Override public void onRecordingFailed(String error) { add("failed " + error); }

		public String next() throws InterruptedException {
			// Returns null after 10 seconds instead of blocking forever when an expected event
			// never comes.
			String event = queue.poll(10, TimeUnit.SECONDS);
			// Idling after each event runs main-thread work posted alongside it before the caller
			// checks state.
			shadowOf(Looper.getMainLooper()).idle();
			return event;
		}
	}

	@Test
	public void recordWithTheMic() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ScreenRecordingService service = startHost(activity);
		Events events = new Events();
		ScreenRecorder recorder = new ScreenRecorder(activity, events);
		String path = new File(activity.getCacheDir(), "replays/replay.mp4").getPath();

		// Uses the mic, quality index 0, bit-rate factor 0.5, isApp false, and a notification
		// title.
		recorder.startRecording(path, true, 0, 0.5f, false, "Recording your game");
		answer(activity, Activity.RESULT_OK, micAnswer(true));
		// The consent is answered second because the mic dialog comes first when the mic is
		// requested.
		answer(activity, Activity.RESULT_OK, new ScreenCaptureConsent().resultIntent());
		// Waits for the "started" event so the recorder is configured before it is read.
		events.next();

		ShadowMediaRecorder mediaRecorder = mediaRecorderOf(service);
		System.out.println("output " + mediaRecorder.getOutputPath() + ", " + mediaRecorder.getVideoWidth() + "x"
				+ mediaRecorder.getVideoHeight() + ", " + mediaRecorder.getVideoFrameRate() + " fps, "
				+ mediaRecorder.getVideoEncodingBitRate() + " bps, audio source " + mediaRecorder.getAudioSource());
		System.out.println("notification: "
				+ shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

		// A stop produces two events in order, "stopped" and then "available" with the path, so
		// both are taken.
		recorder.stopRecording();
		events.next();
		events.next();
		System.out.println("recorded path: " + recorder.getRecordedPath());
	}
}
