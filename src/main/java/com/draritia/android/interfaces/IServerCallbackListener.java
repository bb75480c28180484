/*
 * Callbacks that search code uses to drive the host screen: moving the map, fitting bounds,
 * showing flights and airports, setting filters, selecting a flight and toggling the progress bar.
 * DataLinkHelper hands its implementer to SearchAdapter, which casts it to Context, so an
 * implementer used there must also be a Context.
 */
package com.draritia.android.interfaces;

import android.location.Location;

import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.TreeMap;

import org.json.JSONArray;

public interface IServerCallbackListener {
	
	public void onMapLoaded();
	
	/**
	 * DataLinkHelper passes zoom 5, 7 or 8, always with useOffset false.
	 */
	public void navigateMap(LatLng location, Float zoom, boolean useOffset);
	
	public void navigateMapBoundries(LatLngBounds.Builder bounds);
	
	public void closeSplash();
	
	public String getMapBoundary() throws Exception;
	
	public void onDataReceived(String result, IProcessComplete processComplete, boolean isAir);
	
	public void setFlightsList(TreeMap<Integer, FlightEntity> flights);
	
	public void setAirportList(TreeMap<String, AirportEntity> airports);
	
	public void setProgressBar(boolean visible);
	
	public Location getCurrentLocation();
	
	public void onNewsReceived(JSONArray arr);
	
	/**
	 * DataLinkHelper passes on=false with empty strings to clear the filter, and on=true with
	 * codes. flightId may be null, an id string or empty.
	 */
	public void setFilter(boolean on, String coiata, String coicao, String flightId);
	
	public void onUserInitialized(boolean result);
	
	public void onAppendFavourite(String favourites, LatLng latLng, Float zoom);
	
	public void selectFlightById(Integer id);
	
	public void showNoMoreFreeDialog(String langMessage);
}
