package com.priterex.replaykit.interfaces;

/**
 * Tells the owner of ScreenRecordingService when its recording task starts and ends.
 */
public interface IServiceTaskStatusListener {
	void onServiceTaskStarted();

	/**
	 * On this, ScreenRecorder saves the recorded path and unbinds the service.
	 */
	void onServiceTaskEnded();
}
