package com.draritia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

/**
 * Device location from the GPS and network providers. myLocation holds the latest fix for
 * SkyView.
 */
public class LocationHelper implements LocationListener {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	public static Location myLocation;

	private LocationManager locationManager;

	public LocationHelper(Activity activity) {
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The latest position known, or 0,0 before any.
	 */
	public static LatLng getMyLatLng() {
		Location location = myLocation;
		return location == null ? new LatLng(0, 0) : new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * The latest fix, replaced by a provider's last known location when that is newer. Null if
	 * there is neither.
	 */
	public Location getMyLocation() {
		for (String provider : PROVIDERS) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (myLocation == null || location.getTime() > myLocation.getTime()))
					myLocation = location;
			} catch (Exception e) {
				Logger.debug("LOC", "Last location " + provider + ": " + e.getMessage());
			}
		}
		return myLocation;
	}

	public void setupLocationRequest() {
		getMyLocation();
		startLocationRequest();
	}

	/**
	 * A provider the device lacks or is not permitted is skipped.
	 */
	public void startLocationRequest() {
		for (String provider : PROVIDERS) {
			try {
				locationManager.requestLocationUpdates(provider, 5000, 0, this);
			} catch (Exception e) {
				Logger.debug("LOC", "Location updates " + provider + ": " + e.getMessage());
			}
		}
	}

	public void stopLocationRequest() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
