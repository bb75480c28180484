/*
 * Wraps the private "settings" SharedPreferences. load copies each stored setting into its
 * AppConstants field, using the field's current value as the default. Because the constructor and
 * every setOption call load, AppConstants stays in step with storage. Login credentials and the
 * last map position are kept in the same file but are only read through their getters.
 */
package com.draritia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Stored settings, login and last map position. Each instance loads the stored settings into
 * AppConstants; a setting never stored keeps its AppConstants value. Settings are stored under the
 * names of their AppConstants fields.
 */
public class AppSettings {
	private SharedPreferences prefs;

	public AppSettings(Context context) {
		prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		load();
	}

	private void load() {
		AppConstants.MAP_TYPE_INDEX = prefs.getInt("MAP_TYPE_INDEX", AppConstants.MAP_TYPE_INDEX);
		AppConstants.ALLOW_FLIGHT_TITLE = prefs.getBoolean("ALLOW_FLIGHT_TITLE", AppConstants.ALLOW_FLIGHT_TITLE);
		// Copied into a new HashSet because the set returned by SharedPreferences must not be
		// modified, so callers can change the AppConstants set freely.
		AppConstants.FLIGHT_LABEL_DETAILS = new HashSet<String>(prefs.getStringSet("FLIGHT_LABEL_DETAILS", AppConstants.FLIGHT_LABEL_DETAILS));
		AppConstants.ALLOW_DETAILED_ICONS = prefs.getBoolean("ALLOW_DETAILED_ICONS", AppConstants.ALLOW_DETAILED_ICONS);
		AppConstants.UNITS_METRIC = prefs.getBoolean("UNITS_METRIC", AppConstants.UNITS_METRIC);
		AppConstants.TIME_ZONE_INDEX = prefs.getInt("TIME_ZONE_INDEX", AppConstants.TIME_ZONE_INDEX);
		AppConstants.ALLOW_PREVENT_SLEEP = prefs.getBoolean("ALLOW_PREVENT_SLEEP", AppConstants.ALLOW_PREVENT_SLEEP);
		AppConstants.ALLOW_LOCATION = prefs.getBoolean("ALLOW_LOCATION", AppConstants.ALLOW_LOCATION);
		AppConstants.DATA_REQUEST_TIMEOUT = prefs.getInt("DATA_REQUEST_TIMEOUT", AppConstants.DATA_REQUEST_TIMEOUT);
		AppConstants.ALLOW_HIDE_GROUND = prefs.getBoolean("ALLOW_HIDE_GROUND", AppConstants.ALLOW_HIDE_GROUND);
		AppConstants.ALLOW_SHOW_FAA_DATA = prefs.getBoolean("ALLOW_SHOW_FAA_DATA", AppConstants.ALLOW_SHOW_FAA_DATA);
		AppConstants.ALLOW_ANIMATION = prefs.getBoolean("ALLOW_ANIMATION", AppConstants.ALLOW_ANIMATION);
	}

	/**
	 * Stores one setting (Boolean, Integer or a set of label codes) and applies it to AppConstants.
	 */
	@SuppressWarnings("unchecked")
	public void setOption(String key, Object value) {
		// The value's type picks the put method: Boolean.TRUE goes to putBoolean and 5 to putInt.
		// Anything else is cast to a Set, so a Long, for example, throws ClassCastException.
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else
			editor.putStringSet(key, (Set<String>) value);
		// apply updates the in-memory preferences at once and writes to disk later, so the load
		// that follows already sees the new value.
		editor.apply();
		// Reloads every setting, not only key; a key that load does not read is stored but never
		// reaches AppConstants.
		load();
	}

	public String getLoginEmail() {
		// null when no email has been stored.
		return prefs.getString("email", null);
	}

	public void setLoginEmail(String email) {
		prefs.edit().putString("email", email).apply();
	}

	public String getLoginPassword() {
		// null when no password has been stored.
		return prefs.getString("password", null);
	}

	public void setLoginPassword(String password) {
		prefs.edit().putString("password", password).apply();
	}

	/**
	 * 0.0f when no position has been saved.
	 */
	public Float getMapLat() {
		return prefs.getFloat("mapLat", 0.0f);
	}

	public Float getMapLon() {
		return prefs.getFloat("mapLon", 0.0f);
	}

	public Float getMapZoom() {
		// A stored zoom of 0 cannot be told apart from no saved position.
		return prefs.getFloat("mapZoom", 0.0f);
	}

	public void setMapPositionZoom(float lat, float lon, float zoom) {
		// All three values go into one edit and one apply, so they are saved together.
		prefs.edit().putFloat("mapLat", lat).putFloat("mapLon", lon).putFloat("mapZoom", zoom).apply();
	}
}
