/*
 * Stand-in for the device's screen-capture consent, which Robolectric lacks. It is the result
 * Intent that the consent screen returns when the user taps Allow: its EXTRA_MEDIA_PROJECTION
 * binder is this projection, which keeps the callback that MediaProjection hands to start(), so
 * that the projection can be ended as the system ends it, and counts stop().
 */
package device;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.RemoteException;

public class ScreenCaptureConsent extends IMediaProjection.Default {

	private IMediaProjectionCallback callback;
	private int stopCount;

	/** The consent screen's result Intent; one projection each, as on a device. */
	public Intent resultIntent() {
		Binder binder = new Binder();
		binder.attachInterface(this, IMediaProjection.Stub.DESCRIPTOR);
		return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
	}

	@Override
	public void start(IMediaProjectionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void stop() {
		stopCount++;
	}

	public int getStopCount() {
		return stopCount;
	}

	/** Ends the projection as the system does, through the callback handed to start(). */
	public void endBySystem() throws RemoteException {
		callback.onStop();
	}
}
