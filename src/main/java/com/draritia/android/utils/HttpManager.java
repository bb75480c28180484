package com.draritia.android.utils;

/**
 * Opens and closes the app's access to the server. While shut, every request is refused.
 */
public class HttpManager {
	private static volatile boolean shut = true;

	public static void initialize() {
		shut = false;
		Logger.debug("HTTP", "HTTP manager initialized");
	}

	public static void shutdown() {
		shut = true;
		Logger.debug("HTTP", "HTTP manager shut down");
	}

	public static boolean isShut() {
		return shut;
	}
}
