/*
 * Sends every debug message straight to Android's log at debug level.
 */
package com.draritia.android.utils;

import android.util.Log;

public class Logger {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
