package com.priterex.replaykit.interfaces;

import android.content.Intent;

/**
 * Result of the screen capture consent shown by ScreenRecorderPermissionFragment.
 */
public interface IScreenRecorderPermissionRequestCallback {
	/** data is the consent's result Intent, to be handed to MediaProjectionManager.getMediaProjection. */
	void onScreenRecordingPermissionGranted(Intent data);

	/**
	 * The tests show SCREEN_RECORDING_PERMISSION_UNAVAILABLE on refusal; ScreenRecorder forwards
	 * it unchanged.
	 */
	void onScreenRecordingPermissionDenied(String error);
}
