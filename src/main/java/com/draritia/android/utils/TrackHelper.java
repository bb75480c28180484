package com.draritia.android.utils;

import android.graphics.Color;

import com.draritia.android.entity.TrackEntity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected flight's track, drawn one segment per point and coloured by altitude.
 */
public class TrackHelper
{
	private final ArrayList<Polyline> lines = new ArrayList<Polyline>();
	private LatLng lastPoint;

	/**
	 * The points of a track reply {"track":[{"fch","fla","flo","fal"}, ...]}; bad points are skipped.
	 */
	public static ArrayList<TrackEntity> getListFromJson(JSONObject json)
	{
		ArrayList<TrackEntity> list = new ArrayList<TrackEntity>();
		JSONArray points = json.optJSONArray("track");
		for (int i = 0; points != null && i < points.length(); i++)
		{
			try
			{
				list.add(new TrackEntity(points.getJSONObject(i)));
			}
			catch (JSONException e)
			{
				Logger.debug("TRACK", "Invalid track point " + i);
			}
		}
		return list;
	}

	/**
	 * Adds a segment from the previous point; the first point only starts the line. The colour
	 * runs from red on the ground to violet at 40000 ft and above.
	 */
	public void appendPoint(GoogleMap map, LatLng point, Double altitude)
	{
		if (lastPoint != null)
		{
			float hue = altitude == null ? 0 : (float) (Math.min(Math.max(altitude, 0), 40000) / 40000 * 270);
			lines.add(map.addPolyline(new PolylineOptions().add(lastPoint, point)
					.color(Color.HSVToColor(new float[] { hue, 1, 0.9f })).width(3 * AppConstants.DENSITY)));
		}
		lastPoint = point;
	}

	public void removeTracks()
	{
		for (Polyline line : lines)
			line.remove();
		lines.clear();
		lastPoint = null;
	}

	// True while no segment is drawn.
	public boolean isEmpty()
	{
		return lines.isEmpty();
	}
}
