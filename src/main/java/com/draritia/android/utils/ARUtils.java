package com.draritia.android.utils;

/**
 * Angle helpers for SkyView.
 */
public class ARUtils {

	public static final float halfpi = (float) (Math.PI / 2);
	public static final float pi2 = (float) (Math.PI * 2);

	/**
	 * Wraps an angle in radians into [0, 2pi).
	 */
	public static float alignRotation(float angle) {
		angle %= pi2;
		return angle < 0 ? angle + pi2 : angle;
	}

	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
