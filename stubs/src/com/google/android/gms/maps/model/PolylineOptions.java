// Stand-in for the Google Maps Android API: the settings of a polyline to add (points, colour, width in px).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions
{
	final List<LatLng> mPoints = new ArrayList<LatLng>();
	int mColor = 0xff000000;
	float mWidth = 10;

	public PolylineOptions()
	{
	}

	public PolylineOptions add(LatLng... points)
	{
		mPoints.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions color(int color)
	{
		mColor = color;
		return this;
	}

	public PolylineOptions width(float width)
	{
		mWidth = width;
		return this;
	}
}
