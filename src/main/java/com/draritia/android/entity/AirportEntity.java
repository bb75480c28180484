/*
 * Holds an airport's identifier and location, plus the map marker and visibility flag that other
 * code attaches later. The array constructor reads indexes 0, 2 and 3 and skips the name at index
 * 1.
 */
package com.draritia.android.entity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One airport of the airports reply, an array [icao, name, lat, lon], or a bare search hit.
 */
public class AirportEntity
{
	private String uniqueId;
	private LatLng location;
	private Marker marker;
	private boolean visible;

	/**
	 * Leaves every field null or false until the setters run; uniqueId has no setter, so it stays
	 * null here.
	 */
	public AirportEntity()
	{
	}

	public AirportEntity(JSONArray json) throws JSONException
	{
		// A missing or non-numeric entry throws JSONException, which goes to the caller.
		uniqueId = json.getString(0);
		location = new LatLng(json.getDouble(2), json.getDouble(3));
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public LatLng getLocation()
	{
		return location;
	}

	public void setLocation(LatLng location)
	{
		this.location = location;
	}

	public Marker getMarker()
	{
		return marker;
	}

	public void setMarker(Marker marker)
	{
		this.marker = marker;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
}
