/*
 * Counts launches in a private "apprater" preferences file. From the seventh launch, once three
 * days have passed since the first recorded one, it shows a rating dialog. Rating or declining
 * turns the prompt off for good, while "Remind me later" restarts both the count and the day
 * clock.
 */
package com.draritia.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.draritia.android.R;

/**
 * Asks for a rating once the app has been started often enough over enough days.
 */
public class AppRater {
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false))
			return;
		// The current launch is counted before the check, so the dialog can first appear on launch
		// 7.
		long launches = prefs.getLong("launch_count", 0) + 1;
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored 0 means no first launch has been recorded yet.
		if (firstLaunch == 0)
			firstLaunch = System.currentTimeMillis();
		// Saved before the threshold check, so every launch is counted even when no dialog
		// follows.
		prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", firstLaunch).apply();
		// The wait is 3 × 24 × 3,600,000 = 259,200,000 ms after the first launch, computed in
		// long.
		if (launches < LAUNCHES_UNTIL_PROMPT || System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24L * 3600000L)
			return;
		final String appName = context.getString(R.string.app_name);
		// Closing the dialog without a button stores nothing, so it shows again on the next
		// launch.
		new AlertDialog.Builder(context)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate " + appName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stored before the store opens, so the prompt stays off even if startActivity
					// throws because no app handles market: links.
					prefs.edit().putBoolean("dontshowagain", true).apply();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After this the prompt needs seven more launches and three more days.
					prefs.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis()).apply();
				}
			})
			.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).apply();
				}
			})
			.show();
	}
}
