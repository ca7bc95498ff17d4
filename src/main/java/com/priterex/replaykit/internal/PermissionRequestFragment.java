/*
 * Asks for Android runtime permissions through a headless fragment and reports one grant or deny
 * to a callback. The static requestPermissions puts the permission names into the arguments of a
 * new fragment, sets the listener on it and adds it to the activity. onCreate then either asks the
 * system or, when every permission is already held, grants at once. onRequestPermissionsResult
 * reports a grant only if every result is granted, and both outcomes end in finish, which drops
 * the listener and removes the fragment.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.utils.Helper;

import java.util.ArrayList;

public class PermissionRequestFragment extends Fragment {

	private static final int PERMISSIONS_REQUEST_CODE = 1112;
	private static final String PERMISSION_LIST = "PERMISSION_LIST";

	private IPermissionRequestCallback mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// The arguments are always set by the static requestPermissions before the fragment is
		// added.
		String[] permissions = getArguments().getStringArray(PERMISSION_LIST);

		if (!Helper.hasPermissions(getActivity(), permissions)) {
			this.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
		}
		else {
			if (mListener != null) {
				mListener.onPermissionGrant();
			}

			finish();
		}
	}

	public void setListener(IPermissionRequestCallback listener) {
		mListener = listener;
	}

	public void finish() {
		mListener = null;
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	private boolean verifyPermissions(int[] grantResults) {
		// An empty result array, which the platform delivers when the request is interrupted,
		// counts as a denial.
		if (grantResults.length < 1) {
			return false;
		}

		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == PERMISSIONS_REQUEST_CODE) {
			if (verifyPermissions(grantResults)) {
				if (mListener != null) {
					mListener.onPermissionGrant();
				}
			}
			else {
				if (mListener != null) {
					mListener.onPermissionDeny();
				}
			}
			finish();
		}
	}

	/**
	 * context must be an Activity because of the cast below; an empty list grants right away
	 * without adding a fragment.
	 */
	public static void requestPermissions(Context context, ArrayList<String> permissionList, IPermissionRequestCallback listener) {
		if (permissionList.size() == 0) {
			if (listener != null) {
				listener.onPermissionGrant();
			}
			return;
		}

		PermissionRequestFragment fragment = new PermissionRequestFragment();
		fragment.setListener(listener);

		Activity activity = (Activity)context;
		{
			Bundle args = new Bundle();
			args.putStringArray(PERMISSION_LIST, permissionList.toArray(new String[permissionList.size()]));
			fragment.setArguments(args);
		}
		FragmentManager manager = activity.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Container id 0 adds the fragment without placing it in any view, so it only serves for
		// the permission round trip.
		transaction.add(0, fragment);
		transaction.commit();
	}
}
