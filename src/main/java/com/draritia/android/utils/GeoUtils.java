package com.draritia.android.utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

public class GeoUtils
{
	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * The visible area as "north,south,west,east" in degrees, e.g. "52.1234,48.0000,-3.5000,4.2500".
	 * West greater than east means the area crosses the antimeridian.
	 */
	public static String getMapBoundary(GoogleMap map) throws Exception
	{
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		return String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", bounds.northeast.latitude, bounds.southwest.latitude,
				bounds.southwest.longitude, bounds.northeast.longitude);
	}

	public static boolean sameLocation(LatLng a, LatLng b)
	{
		return a.latitude == b.latitude && a.longitude == b.longitude;
	}

	/**
	 * The point reached from start after km kilometres on the great circle leaving at bearing
	 * degrees (0 north, 90 east).
	 */
	public static LatLng destinationPoint(LatLng start, Double bearing, double km)
	{
		double d = km / EARTH_RADIUS_KM;
		double b = Math.toRadians(bearing);
		double lat1 = Math.toRadians(start.latitude);
		double lon1 = Math.toRadians(start.longitude);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
		double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}
}
