// Stand-in for the Google Maps Android API: the settings of a marker to add (anchor defaults to bottom centre).
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	LatLng mPosition;
	BitmapDescriptor mIcon;
	float mAnchorU = 0.5f, mAnchorV = 1f, mRotation;
	boolean mFlat;

	public MarkerOptions()
	{
	}

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		mIcon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		mAnchorU = u;
		mAnchorV = v;
		return this;
	}

	public MarkerOptions rotation(float rotation)
	{
		mRotation = rotation;
		return this;
	}

	public MarkerOptions flat(boolean flat)
	{
		mFlat = flat;
		return this;
	}
}
