// Stand-in for the Google Maps Android API: start-up hook; this map needs none, so it reports success (0).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer
{
	private MapsInitializer()
	{
	}

	public static int initialize(Context context)
	{
		return 0;
	}
}
