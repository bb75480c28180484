// Stand-in for the Google Maps Android API: a marker image (wraps a Bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
	final Bitmap mBitmap;

	BitmapDescriptor(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}
}
