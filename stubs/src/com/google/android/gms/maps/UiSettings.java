// Stand-in for the Google Maps Android API: the map's UI flags, stored only (this map draws no buttons and does not rotate).
package com.google.android.gms.maps;

public final class UiSettings
{
	boolean mMyLocationButton = true, mRotateGestures = true;

	UiSettings()
	{
	}

	public void setMyLocationButtonEnabled(boolean enabled)
	{
		mMyLocationButton = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled)
	{
		mRotateGestures = enabled;
	}
}
