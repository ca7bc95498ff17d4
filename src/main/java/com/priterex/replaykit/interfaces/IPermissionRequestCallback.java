package com.priterex.replaykit.interfaces;

/**
 * Result of a runtime permission request made through PermissionRequestFragment.
 */
public interface IPermissionRequestCallback {
	/**
	 * Called when every asked permission is granted, and also for an empty list.
	 */
	void onPermissionGrant();

	void onPermissionDeny();
}
