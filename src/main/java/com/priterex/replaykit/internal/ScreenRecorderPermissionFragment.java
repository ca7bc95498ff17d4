/*
 * Gets the user's consent for screen capture through a headless fragment. Attaching it launches
 * the system capture-consent screen at once, from onAttach. The result then goes to the listener,
 * either as the granted result Intent or as a denial message, and the fragment removes itself. The
 * listener therefore has to be set before the result comes back.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.widget.Toast;

import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;

public class ScreenRecorderPermissionFragment extends Fragment {

	private final static int REQUEST_RECORD_PERMISSION_CODE = 1111;

	private MediaProjectionManager mProjectionManager;
	private IScreenRecorderPermissionRequestCallback mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		onContextAttached(activity);
	}

	private void onContextAttached(Context context) {
		requestRecordingPermission();
	}

	public void setListener(IScreenRecorderPermissionRequestCallback listener) {
		mListener = listener;
	}

	public void requestRecordingPermission() {

		mProjectionManager = (MediaProjectionManager)(getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE));
		// The Intent returned with RESULT_OK is what a MediaProjection is later created from, so
		// it is passed on unchanged.
		startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_RECORD_PERMISSION_CODE, null);
	}

	public void finish() {
		mProjectionManager = null;
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_RECORD_PERMISSION_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (mListener != null) {
					mListener.onScreenRecordingPermissionGranted(data);
				}
			}
			else {
				// The toast and the denial callback are both skipped when no listener is set, but
				// the fragment is still removed.
				if (mListener != null) {
					Toast.makeText(getActivity(), "SCREEN_RECORDING_PERMISSION_UNAVAILABLE", Toast.LENGTH_LONG).show();
					mListener.onScreenRecordingPermissionDenied("SCREEN_RECORDING_PERMISSION_UNAVAILABLE");
				}
			}
			finish();
		}
	}
}
