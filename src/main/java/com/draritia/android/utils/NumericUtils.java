package com.draritia.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NumericUtils
{
	// Headings are compared in buckets of this many degrees (north is the bucket 352.5-7.5).
	private static final double HEADING_BUCKET = 15;

	/**
	 * Altitude given in feet, as "35000ft", or "10668m" with metric units.
	 */
	public static String formatAlt(Double feet)
	{
		return AppConstants.UNITS_METRIC ? Math.round(feet * 0.3048) + "m" : Math.round(feet) + "ft";
	}

	/**
	 * Speed given in knots, as "450kt", or "833km/h" with metric units.
	 */
	public static String formatSpd(Double knots, boolean withUnits)
	{
		if (AppConstants.UNITS_METRIC)
			return Math.round(knots * 1.852) + (withUnits ? "km/h" : "");
		return Math.round(knots) + (withUnits ? "kt" : "");
	}

	public static boolean isEqual(Double a, Double b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEqualHeading(Double a, Double b)
	{
		if (a == null || b == null)
			return a == b;
		return bucket(a) == bucket(b);
	}

	private static long bucket(double heading)
	{
		return Math.round(heading / HEADING_BUCKET) % Math.round(360 / HEADING_BUCKET);
	}

	public static int dpToPx(int dp)
	{
		return Math.round(dp * AppConstants.DENSITY);
	}

	/**
	 * A "HH:mm" time of today in the given zone, shown as it is (TIME_ZONE_INDEX 0), in UTC (1)
	 * or in the device's zone (2). Empty input gives "".
	 */
	public static String getFormattedTime(String time, String zone)
	{
		if (StringUtils.isEmpty(time))
			return "";
		if (AppConstants.TIME_ZONE_INDEX == 0 || StringUtils.isEmpty(zone))
			return time;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		try
		{
			Date date = format.parse(format.format(new Date()).substring(0, 11) + time);
			format.setTimeZone(AppConstants.TIME_ZONE_INDEX == 1 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
			return format.format(date).substring(11);
		}
		catch (ParseException e)
		{
			return time;
		}
	}
}
