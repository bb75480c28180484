// Stand-in for the Google Maps Android API: a lat/lng rectangle; west > east means it crosses the antimeridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds
{
	public final LatLng southwest;
	public final LatLng northeast;

	/**
	 * Unlike the Google Maps API, which throws IllegalArgumentException when the southwest
	 * latitude lies north of the northeast latitude, this stub stores any pair unchecked.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast)
	{
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng p)
	{
		return southwest.latitude <= p.latitude && p.latitude <= northeast.latitude && within(southwest.longitude, northeast.longitude, p.longitude);
	}

	static boolean within(double west, double east, double lon)
	{
		return west <= east ? west <= lon && lon <= east : lon >= west || lon <= east;
	}

	static double deg(double d)
	{
		return (d % 360 + 360) % 360;
	}

	public static final class Builder
	{
		private double mSouth = 90, mNorth = -90, mWest = Double.NaN, mEast;

		public Builder()
		{
		}

		public Builder include(LatLng p)
		{
			mSouth = Math.min(mSouth, p.latitude);
			mNorth = Math.max(mNorth, p.latitude);
			if (Double.isNaN(mWest))
				mWest = mEast = p.longitude;
			// A new longitude widens the side that grows the least.
			else if (!within(mWest, mEast, p.longitude))
			{
				if (deg(mWest - p.longitude) < deg(p.longitude - mEast))
					mWest = p.longitude;
				else
					mEast = p.longitude;
			}
			return this;
		}

		public LatLngBounds build()
		{
			if (Double.isNaN(mWest))
				throw new IllegalStateException("no points included");
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
