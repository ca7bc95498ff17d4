/*
 * Runs one recording in three steps: a runtime permission request that holds the microphone only
 * when isMicEnabled is set, then the screen capture consent fragment, then binding
 * ScreenRecordingService and starting it with the consent's result Intent. A refusal at either
 * step goes to the listener's onRecordingFailed, and nothing is bound. The service reports back
 * through IServiceTaskStatusListener. When its task ends, this class keeps the recorded path and
 * unbinds, so getRecordedPath still answers afterwards. mService is set only from the connection
 * until the task ends or the service disconnects, and stopRecording is ignored outside that
 * window.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.internal.ScreenRecordingService;

import java.util.ArrayList;

/**
 * The class that the engine's scripts call: asks for the microphone when needed, then for the
 * screen capture consent, then records through ScreenRecordingService.
 */
public class ScreenRecorder implements IServiceTaskStatusListener {

	private final Activity mActivity;
	private final IRecordingListener mListener;
	private ServiceConnection mConnection;
	private ScreenRecordingService mService;
	private String mRecordedPath;

	public ScreenRecorder(Activity activity, IRecordingListener listener) {
		mActivity = activity;
		mListener = listener;
	}

	public void startRecording(String path, boolean isMicEnabled, int quality, float bitRateFactor, boolean isApp, String notificationMessage) {
		// With the mic off the list stays empty, and the mic-off test expects the capture consent
		// to be the first screen started.
		ArrayList<String> permissions = new ArrayList<>();
		if (isMicEnabled) {
			permissions.add(Manifest.permission.RECORD_AUDIO);
		}

		PermissionRequestFragment.requestPermissions(mActivity, permissions, new IPermissionRequestCallback() {
			@Override
			public void onPermissionGrant() {
				// The consent fragment is made only after the permission step succeeds, so a
				// denied mic never shows the capture consent.
				ScreenRecorderPermissionFragment fragment = new ScreenRecorderPermissionFragment();
				fragment.setListener(new IScreenRecorderPermissionRequestCallback() {
					@Override
					public void onScreenRecordingPermissionGranted(Intent data) {
						bindService(data, path, isMicEnabled, quality, bitRateFactor, isApp, notificationMessage);
					}

					@Override
					public void onScreenRecordingPermissionDenied(String error) {
						mListener.onRecordingFailed(error);
					}
				});
				// Container id 0 adds the fragment with no view; it is used only to run the
				// consent and receive its result.
				mActivity.getFragmentManager().beginTransaction().add(0, fragment).commit();
			}

			@Override
			public void onPermissionDeny() {
				// The engine receives this exact string, and the tests compare against it.
				mListener.onRecordingFailed("MICROPHONE_PERMISSION_UNAVAILABLE");
			}
		});
	}

	private void bindService(Intent data, String path, boolean isMicEnabled, int quality, float bitRateFactor, boolean isApp, String notificationMessage) {
		// The connection is kept in a field because onServiceTaskEnded must pass the same object
		// to unbindService.
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = ((ScreenRecordingService.ScreenRecordingServiceBinder) binder).getService();
				// Both listeners are set before startRecording, so the service can report to the
				// engine and to this class from the moment the task begins.
				mService.setListeners(mListener, ScreenRecorder.this);
				// RESULT_OK is passed as a constant because this path is reached only through the
				// granted consent callback.
				mService.startRecording(Activity.RESULT_OK, data, path, isMicEnabled, quality, bitRateFactor, isApp, notificationMessage);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// Binding is asynchronous, so recording starts in onServiceConnected rather than here;
		// BIND_AUTO_CREATE creates the service if it is not running.
		mActivity.bindService(new Intent(mActivity, ScreenRecordingService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public void stopRecording() {
		// Before the connection arrives, or after the task has ended, mService is null and the
		// stop request is dropped.
		if (mService != null) {
			mService.stopRecording();
		}
	}

	/** The path of the last recording, also once the service is unbound. */
	public String getRecordedPath() {
		return mService != null ? mService.getRecordedPath() : mRecordedPath;
	}

	@Override
	public void onServiceTaskStarted() {
	}

	@Override
	public void onServiceTaskEnded() {
		// mService is cleared before unbinding, so a repeated end notification finds null and
		// unbinds at most once per binding.
		if (mService != null) {
			// The path is copied before the reference is dropped, which lets getRecordedPath keep
			// returning it after the unbind.
			mRecordedPath = mService.getRecordedPath();
			mService = null;
			mActivity.unbindService(mConnection);
		}
	}
}
