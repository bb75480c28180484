/*
 * Mutable static state shared across the app: plan flags, device id, account type, screen density,
 * user settings, map and nearby limits, and the shop address. Any class can read or assign these
 * fields directly, and none of them is synchronized. AppSettings overwrites the settings group
 * from storage.
 */
package com.draritia.android.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Application-wide settings and flags. The settings defaults below are replaced by the stored
 * values when AppSettings loads them.
 */
public class AppConstants {
	public enum AccountTypeEnum { AT_NOT_LINKED, AT_LINKED }

	public static boolean isELITE = false;
	public static boolean isPRO = false;
	public static boolean isFREE = false;
	/**
	 * Has no initial value, so it stays null until assigned; UserInitController sends it in every
	 * user request.
	 */
	public static String deviceId;
	/**
	 * Set by UserInitController from the "account" field of a successful reply.
	 */
	public static AccountTypeEnum USER_ACCOUNT_TYPE = AccountTypeEnum.AT_NOT_LINKED;
	public static float DENSITY = 1.0f;

	// Settings
	public static int MAP_TYPE_INDEX = 1;
	public static boolean ALLOW_FLIGHT_TITLE = true;
	/**
	 * Starts as the set {"FN"}; AppSettings replaces the set object on each load instead of
	 * changing this one.
	 */
	public static Set<String> FLIGHT_LABEL_DETAILS = new HashSet<String>();
	public static boolean ALLOW_DETAILED_ICONS = true;
	public static boolean UNITS_METRIC = false;
	public static int TIME_ZONE_INDEX = 0;
	public static boolean ALLOW_PREVENT_SLEEP = false;
	public static boolean ALLOW_LOCATION = true;
	public static int DATA_REQUEST_TIMEOUT = 10000;
	public static boolean ALLOW_HIDE_GROUND = false;
	public static boolean ALLOW_SHOW_FAA_DATA = true;
	public static boolean ALLOW_ANIMATION = true;

	// Map
	public static int MAX_AIRCRAFTS_WITH_LABEL = 20;
	public static long TIMEOUT_TO_REMOVE_MARKER = 60000;

	// Nearby aircraft and SkyView
	public static Integer NEARBY_RADIUS = 100;
	public static Integer RADAR_NEARBY_RADIUS = 100;
	public static long NEARBY_REQUEST_TIMEOUT = 10000;

	public static String SHOP_URL = "http://shop.tracker.example/";

	static {
		FLIGHT_LABEL_DETAILS.add("FN");
	}
}
