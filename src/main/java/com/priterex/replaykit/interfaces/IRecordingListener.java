package com.priterex.replaykit.interfaces;

/**
 * Recording events; the engine's scripts implement this and hand it to ScreenRecorder.
 */
public interface IRecordingListener {
	void onRecordingStarted();

	void onRecordingStopped();

	void onRecordingAvailable(String path);

	/**
	 * error is a code such as MICROPHONE_PERMISSION_UNAVAILABLE or START_RECORDING_FAILED.
	 */
	void onRecordingFailed(String error);
}
