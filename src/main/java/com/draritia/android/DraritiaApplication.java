/*
 * Keeps one process-wide Context in a static field for code that has none of its own.
 * setAppContext must run before getAppContext or isTablet is used.
 */
package com.draritia.android;

import android.app.Application;
import android.content.Context;

public class DraritiaApplication extends Application {
	private static Context appContext;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static boolean isTablet() {
		// Throws NullPointerException if setAppContext has not run yet.
		return appContext.getResources().getBoolean(R.bool.isTablet);
	}
}
