// Stand-in for the licence library: a checker that always answers "not licensed".
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String publicKey) {}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	// Drops answers not yet delivered.
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
