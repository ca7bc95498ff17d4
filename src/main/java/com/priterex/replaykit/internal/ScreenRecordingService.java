/*
 * Bound service that records the screen into a file. A client binds, sets listeners and calls
 * startRecording with the screen-capture consent result. On a new thread, the service builds a
 * RecorderProfile, gets a MediaProjection, prepares a MediaRecorder with a surface video source,
 * mirrors the screen onto that surface through a virtual display and starts the recorder. A stop
 * request, the max-duration info event or the projection ending all go through stopRecording,
 * which reports the file or a failure on another thread. cleanup then releases the recorder, the
 * display and the projection and stops the service; set-up and recorder errors take the same path
 * through onRecordingFailed.
 */
package com.priterex.replaykit.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecordingService extends Service {

	// TAGS
	private final String TAG = "ScreenRecordingService";

	// RECORDING TOOLS
	private MediaProjection mMediaProjection;
	/**
	 * Kept so cleanup can unregister the same callback instance it registered.
	 */
	private MediaProjectionCallback mMediaProjectionCallback;
	private VirtualDisplay mVirtualDisplay;
	private MediaRecorder mMediaRecorder;
	/**
	 * Still set after cleanup, so getRecordedPath returns the last output path.
	 */
	private String mRecordingPath;

	// LISTENERS
	private IRecordingListener mRecordingListener;
	private IServiceTaskStatusListener mServiceTaskStatusListener;

	// NOTIFICATIONS
	private final String NOTIFICATION_CHANNEL_ID = "Screen Recording Service Channel Id";
	private final String NOTIFICATION_CHANNEL_NAME = "Screen Recording Service Channel";
	private final int FOREGROUND_SERVICE_ID = 1;
	private String mRecordingNotificationMessage;

	// BINDERS
	private ScreenRecordingServiceBinder mBinder = new ScreenRecordingServiceBinder();

	/**
	 * Hands the service instance itself to a client binding in the same process.
	 */
	public class ScreenRecordingServiceBinder extends Binder {

		public ScreenRecordingService getService() {
			return ScreenRecordingService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Destroying service");
	}

	public void setListeners(IRecordingListener listener, IServiceTaskStatusListener serviceTaskStatusListener) {
		mRecordingListener = listener;
		mServiceTaskStatusListener = serviceTaskStatusListener;
	}

	/**
	 * resultCode and intent are the screen-capture consent result, quality is an index into
	 * RecorderProfile.allProfiles, and factor is the bit-rate factor. The set-up runs on a new
	 * thread, so this returns before recording begins, and the started callbacks fire from that
	 * thread.
	 */
	public void startRecording(int resultCode, Intent intent, String path, boolean isMicEnabled, int quality, float factor, boolean isApp, String notificationMessage) {
		final Context context = this;

		// Stored before the notification below is built, so that it carries the message.
		mRecordingNotificationMessage = notificationMessage;

		// Media projection needs a foreground service of the matching type
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Below Q the service is not put in the foreground here.
			startForeground(
					FOREGROUND_SERVICE_ID,
					createNotification(),
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
			);
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Update params based on recording preset
				RecorderProfile recorderProfile = RecorderProfile.getRecorderProfile(context, quality, factor);

				// The order matters: the virtual display needs the prepared recorder's surface,
				// and start needs the display feeding it.
				setupMediaProjection(resultCode, intent);
				setupMediaRecorder(recorderProfile, path, isMicEnabled, isApp);
				// A failed set-up goes through onRecordingFailed, whose cleanup sets
				// mMediaRecorder to null.
				if (mMediaRecorder == null) {
					// The failed set-up has already been reported and everything released.
					return;
				}
				setupVirtualDisplay(recorderProfile.width, recorderProfile.height, Helper.getDensityDpi(context));
				startRecording();

				if (mServiceTaskStatusListener != null) {
					mServiceTaskStatusListener.onServiceTaskStarted();
				}
			}
		};
		new Thread(r).start();
	}

	private void setupMediaProjection(int resultCode, Intent intent) {
		Log.d(TAG, "Setup media projection");

		// A new callback is made on each start and registered on the main looper, so onStop runs
		// on the main thread.
		mMediaProjectionCallback = new MediaProjectionCallback();

		mMediaProjection = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE))
				.getMediaProjection(resultCode, intent);

		// NOTE : Register media projection stop callback
		mMediaProjection.registerCallback(mMediaProjectionCallback, new Handler(Looper.getMainLooper()));
	}

	private void setupMediaRecorder(RecorderProfile profile, String path, boolean isMicEnabled, boolean isApp) {
		Log.d(TAG, "Setup media recorder");

		mMediaRecorder = new MediaRecorder();

		try {
			mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					Log.e("ScreenRecorderFragment", "onInfo - what : " + what + " extra : " + extra);
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
					}
				}
			});

			mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					Log.e("ScreenRecorderFragment", "onError - what : " + what + " extra : " + extra);
					// Any recorder error is reported as UNKNOWN and ends in cleanup.
					onRecordingFailed("UNKNOWN");
				}
			});

			Helper.makePathValid(path);
			mRecordingPath = path;
			mMediaRecorder.setOutputFile(mRecordingPath);

			// isApp selects CAMCORDER as the microphone source; otherwise VOICE_RECOGNITION is
			// used.
			if (isMicEnabled) {
				// NOTE: Audio source
				if (isApp)
					mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				else
					mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
			}

			// MediaRecorder needs its sources set before setOutputFormat, and size, encoders and
			// rates after it; a SURFACE source takes its frames from getSurface once prepare has
			// run.
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			try {
				// Wrapped so that a rate the device turns down does not end the set-up; the
				// profile's frame rate below is the one applied.
				mMediaRecorder.setVideoFrameRate(30);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Exception while setting framerate : " + e);
			}

			mMediaRecorder.setVideoSize(profile.width, profile.height);
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// Two audio channels are set even when the microphone is off.
			mMediaRecorder.setAudioChannels(2);

			if (isMicEnabled) {
				mMediaRecorder.setAudioEncodingBitRate(128000);
				mMediaRecorder.setAudioSamplingRate(96000);
				mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}

			mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
			mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
			// prepare has to succeed before setupVirtualDisplay can ask for the recorder's
			// surface.
			mMediaRecorder.prepare();

		} catch (Exception e) {
			// Any set-up exception is reported as START_RECORDING_FAILED.
			Log.e(TAG, "Exception : " + e);
			e.printStackTrace();
			onRecordingFailed("START_RECORDING_FAILED");
		}
	}

	private void setupVirtualDisplay(int width, int height, int density) {
		Log.d(TAG, "Setup virtual display");

		// Uses the profile's size and the screen density; AUTO_MIRROR shows the default display's
		// content, which the recorder's surface receives.
		mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording", width, height, density,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
				mMediaRecorder.getSurface(), null, null);
	}

	private void startRecording() {
		Log.d(TAG, "Start recording");
		mMediaRecorder.start();

		if (mRecordingListener != null) {
			mRecordingListener.onRecordingStarted();
		}
	}

	/**
	 * Can be called by the client, by the max-duration info event and by the projection's onStop
	 * on the main thread; the stop work runs on a new thread.
	 */
	public void stopRecording() {
		Log.d(TAG, "Stop recording");

		Runnable r = new Runnable() {
			@Override
			public void run() {
				// After this returns true the file is complete.
				boolean isStopped = stopRecordingInternal();

				// Notify the listener
				if (mRecordingListener != null) {
					mRecordingListener.onRecordingStopped();
					// The path is reported only once stop has returned, when the file is complete;
					// a failed stop leaves no usable file.
					if (isStopped)
						mRecordingListener.onRecordingAvailable(mRecordingPath);
					else
						mRecordingListener.onRecordingFailed("UNKNOWN");
				}

				// Cleanup recording resources
				cleanup();
			}
		};

		new Thread(r).start();
	}

	public String getRecordedPath() {
		return mRecordingPath;
	}

	/**
	 * Also returns true when there is no recorder, for example after cleanup has already run.
	 */
	private boolean stopRecordingInternal() {
		if (mMediaRecorder != null) {
			try {
				// stop throws if no frames were recorded or the recorder never started.
				mMediaRecorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Used by the set-up catch and by the recorder's error listener; the stop result is ignored
	 * because a failure is reported either way.
	 */
	private void onRecordingFailed(String errorType) {
		// Stop recording
        stopRecordingInternal();

        // Notify recording failure
        if (mRecordingListener != null) {
            mRecordingListener.onRecordingFailed(errorType);
        }

        // Clean up recording resources
        cleanup();
    }

	/**
	 * The display and projection are released only while a recorder exists, so a repeated call
	 * releases nothing. onServiceTaskEnded and the service stop still happen on every call.
	 */
	private void cleanup() {
		Log.d(TAG, "Screen recording cleanup");

		if (mMediaRecorder != null) {
			// reset returns the recorder to its idle state before release frees it.
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;

			if (mVirtualDisplay != null) {
				mVirtualDisplay.release();
				mVirtualDisplay = null;
			}

			if (mMediaProjection != null) {
				// Unregistered before stop so onStop cannot start another stop from inside
				// cleanup.
				mMediaProjection.unregisterCallback(mMediaProjectionCallback);
				mMediaProjection.stop();
				mMediaProjection = null;
			}
		}

		if (mServiceTaskStatusListener != null) {
			mServiceTaskStatusListener.onServiceTaskEnded();
		}

		// Removes the foreground notification; stopSelf ends the service only once no client is
		// bound.
		stopForeground(true);
		stopSelf();
	}

	// Notification shown while the service runs in the foreground
	private Notification createNotification() {
		// IMPORTANCE_MIN keeps the recording notification as quiet as the platform allows.
		NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
			// The icon is looked up by name among the app's raw resources at run time, which gives
			// 0 when no such resource exists.
			int icon = getResources().getIdentifier("replaykit_service_icon", "raw", getPackageName());
			Log.d("Icon id : ", "" + icon);
			Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(icon)
					.setContentTitle(mRecordingNotificationMessage)
					.build();

			return notification;
		}
		// null is returned when no NotificationManager is available.
		return null;
	}


	private class MediaProjectionCallback extends MediaProjection.Callback {

		@Override
		public void onStop() {
			// cleanup unregisters this callback before stopping the projection, so only a stop
			// from outside the service reaches here.
			Log.d(TAG, "Media recorder stopped");
			// Stops the recorder first so that the file is finalised and reported.
			stopRecording();
		}
	}
}
