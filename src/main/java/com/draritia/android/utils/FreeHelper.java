package com.draritia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Quotas of the free flavour. Each function may be used a fixed number of times; the uses are
 * counted in the preferences. The other flavours have no quota.
 */
public class FreeHelper {
	public enum FunctionEnum {
		SEARCH(10), EVENTS(3), NEARBY_AIRCRAFT(5), SKY_VIEW(3), FLIGHT_DETAILS(20), DETAILED_ICONS(5);

		private final int quota;

		FunctionEnum(int quota) {
			this.quota = quota;
		}
	}

	private static SharedPreferences prefs;

	public static void init(Context context) {
		prefs = context.getSharedPreferences("free_uses", Context.MODE_PRIVATE);
	}

	/** Counts one use; false, and nothing counted, once the quota is used up. */
	public static boolean doUse(FunctionEnum function) {
		if (!canUse(function))
			return false;
		if (AppConstants.isFREE)
			prefs.edit().putInt(function.name(), prefs.getInt(function.name(), 0) + 1).apply();
		return true;
	}

	public static boolean canUse(FunctionEnum function) {
		return !AppConstants.isFREE || prefs.getInt(function.name(), 0) < function.quota;
	}
}
