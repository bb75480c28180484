package com.draritia.android.utils;

/**
 * Opens and closes the app's access to the server. While shut, every RequestTaskBase request is refused.
 */
public class HttpManager {
	private static volatile boolean shut = true;

	public static void initialize() {
		shut = false;
	}

	public static void shutdown() {
		shut = true;
	}

	public static boolean isShut() {
		return shut;
	}
}
