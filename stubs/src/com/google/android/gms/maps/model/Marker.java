// Stand-in for the Google Maps Android API: a marker on the map; the map's own subclass draws it and takes it off.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public abstract class Marker
{
	protected volatile LatLng mPosition;
	protected volatile Bitmap mIcon;
	protected volatile float mAnchorU, mAnchorV, mRotation;
	protected boolean mFlat;

	protected Marker(MarkerOptions o)
	{
		mPosition = o.mPosition;
		mIcon = o.mIcon == null ? null : o.mIcon.mBitmap;
		mAnchorU = o.mAnchorU;
		mAnchorV = o.mAnchorV;
		mRotation = o.mRotation;
		mFlat = o.mFlat;
	}

	// Called after each change so the map redraws.
	protected abstract void changed();

	public abstract void remove();

	public LatLng getPosition()
	{
		return mPosition;
	}

	public void setPosition(LatLng position)
	{
		mPosition = position;
		changed();
	}

	public void setIcon(BitmapDescriptor icon)
	{
		mIcon = icon == null ? null : icon.mBitmap;
		changed();
	}

	public void setAnchor(float u, float v)
	{
		mAnchorU = u;
		mAnchorV = v;
		changed();
	}

	public void setRotation(float rotation)
	{
		mRotation = rotation;
		changed();
	}

	// This map shows no info windows.
	public void hideInfoWindow()
	{
	}
}
