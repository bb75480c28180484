/*
 * Runs a licence check through the licensing library with a StrictPolicy, and receives the verdict
 * through its own callback methods. Calling doClose after doCheck releases the checker. On a
 * refusal, a dialog that cannot be cancelled leaves only Buy or Quit, and both finish the
 * activity.
 */
package com.draritia.android.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.draritia.android.MainActivity;
import com.draritia.android.R;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * Licence check of the PRO flavour. Without a licence the app offers the store page or quits.
 */
public class LicenseHelper implements LicenseCheckerCallback {
	private MainActivity activity;
	private LicenseChecker checker;

	public LicenseHelper(MainActivity activity) {
		this.activity = activity;
	}

	public void doCheck() {
		checker = new LicenseChecker(activity, new StrictPolicy(), "");
		checker.checkAccess(this);
	}

	public void doClose() {
		// Calling doClose before doCheck finds no checker and does nothing.
		if (checker != null)
			checker.onDestroy();
	}

	@Override
	public void dontAllow(int reason) {
		Logger.debug("LICENSE", "Not licensed: " + reason);
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage("This application is not licensed. Please buy it from the store.")
			.setCancelable(false)
			.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the store listing of the PRO package, then finishes the activity right
					// after starting it.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.draritia.android.pro")));
					activity.finish();
				}
			})
			.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.show();
	}
}
