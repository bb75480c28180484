// Stand-in for the Google Maps Android API: Web Mercator projection (world = 256 dp * 2^zoom) of one camera over the map view.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection
{
	final int mW, mH;
	final float mDensity;
	final double mUnit, mWorld, mX, mY;

	// px = dp * density; the display's size while the view has none.
	Projection(LatLng target, float zoom, View view)
	{
		DisplayMetrics dm = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
		boolean sized = view != null && view.getWidth() > 0 && view.getHeight() > 0;
		mW = sized ? view.getWidth() : dm.widthPixels;
		mH = sized ? view.getHeight() : dm.heightPixels;
		mDensity = dm.density;
		mUnit = 256 * dm.density;
		mWorld = mUnit * Math.pow(2, zoom);
		mX = x(target.longitude) * mWorld;
		mY = y(target.latitude) * mWorld;
	}

	// Mercator x and y as fractions of the world (0..1).
	static double x(double lon)
	{
		return (lon + 180) / 360;
	}

	static double y(double lat)
	{
		double s = Math.sin(Math.toRadians(lat));
		return Math.max(0, Math.min(1, 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)));
	}

	static LatLng latLng(double x, double y)
	{
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * Math.max(0, Math.min(1, y)))))), x * 360 - 180);
	}

	LatLng at(double sx, double sy)
	{
		return latLng((mX + sx - mW / 2.0) / mWorld, (mY + sy - mH / 2.0) / mWorld);
	}

	public LatLng fromScreenLocation(Point p)
	{
		return at(p.x, p.y);
	}

	public Point toScreenLocation(LatLng p)
	{
		double dx = x(p.longitude) * mWorld - mX;
		// The copy of the world nearest the centre.
		dx -= mWorld * Math.floor(dx / mWorld + 0.5);
		return new Point((int) Math.round(dx + mW / 2.0), (int) Math.round(y(p.latitude) * mWorld - mY + mH / 2.0));
	}

	public VisibleRegion getVisibleRegion()
	{
		LatLng sw = at(0, mH), ne = at(mW, 0);
		if (mW >= mWorld)
		{
			sw = new LatLng(sw.latitude, -180);
			ne = new LatLng(ne.latitude, 180);
		}
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}
}
