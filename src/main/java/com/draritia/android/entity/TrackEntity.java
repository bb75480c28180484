/*
 * Holds one track point read from a JSON object: an integer count, a map position built from
 * latitude and longitude, and an altitude. The constructor throws JSONException when any of the
 * four keys is missing or not numeric, so no half-filled point is built.
 */
package com.draritia.android.entity;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One point of a track reply: {"fch":n, "fla":lat, "flo":lon, "fal":altitude}.
 */
public class TrackEntity
{
	private Integer FCH;
	private LatLng position;
	private Double altitude;

	public TrackEntity(JSONObject json) throws JSONException
	{
		FCH = json.getInt("fch");
		position = new LatLng(json.getDouble("fla"), json.getDouble("flo"));
		altitude = json.getDouble("fal");
	}

	public Integer getFCH()
	{
		return FCH;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public Double getAltitude()
	{
		return altitude;
	}
}
