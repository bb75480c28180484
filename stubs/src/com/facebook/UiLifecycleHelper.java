// Stand-in for the Facebook SDK 3.x: keeps an active session and tells the callback of its state changes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(mActivity));
		Session.sHelperCallback = mCallback;
	}

	public void onResume() {}

	public void onPause() {}

	public void onDestroy() {
		if (Session.sHelperCallback == mCallback)
			Session.sHelperCallback = null;
	}

	public void onSaveInstanceState(Bundle outState) {}

	/**
	 * Empty here; the SDK's helper passes the activity result on to the active session.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {}
}
