// Stand-in for the Google Maps Android API: a Fragment whose view is the map's view; getMap() works before the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment
{
	private final GoogleMap mMap = new GoogleMap();

	public MapFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mMap.mView = new MapCanvas(inflater.getContext(), mMap);
		return mMap.mView;
	}

	public GoogleMap getMap()
	{
		return mMap;
	}
}
