package com.draritia.android.entity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One aircraft of a nearby reply. AugmentedFrame writes the public fields on every sensor frame.
 */
public class OverlayObject {

	private Double distanceFromMe;
	private Double distanceFromMeKm;
	private Double fal;
	private Double fla;
	private Double flo;
	private String fn;
	private String fat;
	private String fsource;

	public boolean visible;
	public float distance;
	public float pitch;
	public float signedAngle;
	public double latitudeKm;
	public double longitudeKm;

	/**
	 * The entry's "distance" is in km, as the nearby reply gives it.
	 */
	public OverlayObject(JSONObject obj, boolean isKm) throws JSONException {
		distanceFromMe = getDouble(obj, "distance");
		distanceFromMeKm = distanceFromMe;
		fal = getDouble(obj, "fal");
		fla = getDouble(obj, "fla");
		flo = getDouble(obj, "flo");
		fn = getString(obj, "fn");
		fat = getString(obj, "fat");
		fsource = getString(obj, "fsource");
	}

	private static Double getDouble(JSONObject obj, String key) throws JSONException {
		return obj.isNull(key) ? null : obj.getDouble(key);
	}

	private static String getString(JSONObject obj, String key) throws JSONException {
		return obj.isNull(key) ? null : obj.getString(key);
	}

	public Double getDistanceFromMe() {
		return distanceFromMe;
	}

	public Double getDistanceFromMeKm() {
		return distanceFromMeKm;
	}

	public Double getFAL() {
		return fal;
	}

	public Double getFLA() {
		return fla;
	}

	public Double getFLO() {
		return flo;
	}

	public String getFSOURCE() {
		return fsource;
	}

	/**
	 * The label of the nearby list row and of the SkyView overlay, e.g. "BAW123  A320  12.3 km".
	 */
	@Override
	public String toString() {
		return String.format(Locale.US, "%s  %s  %.1f km", fn == null ? "" : fn, fat == null ? "" : fat, distanceFromMeKm);
	}
}
