// Stand-in for the Google Maps Android API: a line on the map; the map's own subclass draws it and takes it off.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Polyline
{
	protected final List<LatLng> mPoints;
	protected final int mColor;
	protected final float mWidth;

	protected Polyline(PolylineOptions o)
	{
		mPoints = new ArrayList<LatLng>(o.mPoints);
		mColor = o.mColor;
		mWidth = o.mWidth;
	}

	public abstract void remove();
}
