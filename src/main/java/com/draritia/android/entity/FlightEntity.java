/*
 * Parses one flight from a JSONObject: uid, fch, fla and flo are required, and the other keys may
 * be missing or null. lastSeen is set to the parse time. Other code keeps per-flight map state on
 * the object through setters: a flag bit set, previous fch and location, position deltas, marker
 * and track list. The format methods build label text with fallbacks for missing values.
 */
package com.draritia.android.entity;

import com.draritia.android.utils.NumericUtils;
import com.draritia.android.utils.StringUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One flight of a flights or search reply. Flags: 1 redraw image, 2 heading bucket, 8 position,
 * 16 details, 32 rotation, 4096 create marker.
 */
public class FlightEntity
{
	private Integer uniqueId;
	private Integer FCH;
	private Integer prevFCH;
	private LatLng location;
	private LatLng prevLocation;
	private Double FAL, FGS, FHD;
	private Double deltaLat, deltaLon;
	private String FAT, FAR, FN, FNI, ORG, DST;
	private boolean faa, ground, visible;
	/**
	 * A bit set: starting from 0, addFlag(8) then addFlag(16) gives 24, and clearFlag(8) then
	 * leaves 16.
	 */
	private int flags;
	private long lastSeen;
	private Marker marker;
	/**
	 * Starts as an empty list, never null, until setTracks swaps in another list.
	 */
	private ArrayList<TrackEntity> tracks = new ArrayList<TrackEntity>();

	public FlightEntity(JSONObject json) throws JSONException
	{
		// getInt and getDouble throw JSONException if uid, fch, fla or flo is missing or not
		// numeric; the other fields tolerate their absence.
		uniqueId = json.getInt("uid");
		FCH = json.getInt("fch");
		location = new LatLng(json.getDouble("fla"), json.getDouble("flo"));
		FAL = getDouble(json, "fal");
		FGS = getDouble(json, "fgs");
		FHD = getDouble(json, "fhd");
		FAT = getString(json, "fat");
		FAR = getString(json, "far");
		FN = getString(json, "fn");
		FNI = getString(json, "fni");
		ORG = getString(json, "org");
		DST = getString(json, "dst");
		// optString gives "" for a missing key, so only an exact "FAA" sets this.
		faa = "FAA".equals(json.optString("fsource"));
		// optInt gives 0 for a missing key, so only a gnd of 1 marks a ground flight.
		ground = json.optInt("gnd") == 1;
		lastSeen = System.currentTimeMillis();
	}

	private static Double getDouble(JSONObject json, String key)
	{
		// A missing key or JSON null gives null; a present non-numeric value gives NaN from
		// optDouble.
		return json.isNull(key) ? null : json.optDouble(key);
	}

	private static String getString(JSONObject json, String key)
	{
		// Gives "" rather than null, so the format methods can test and join strings without null
		// checks.
		return json.isNull(key) ? "" : json.optString(key);
	}

	public void addFlag(int flag)
	{
		flags |= flag;
	}

	public boolean checkFlag(int flag)
	{
		// True if any bit of the mask is set, so a combined mask such as 8|16 matches either flag.
		return (flags & flag) != 0;
	}

	public void clearFlag(int flag)
	{
		flags &= ~flag;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	// The flight number, else the IATA one, else the registration.
	public String formatFN()
	{
		// With FN "" and FNI "BA123" this returns "BA123"; when both are empty it returns FAR,
		// which may itself be "".
		return !StringUtils.isEmpty(FN) ? FN : !StringUtils.isEmpty(FNI) ? FNI : FAR;
	}

	public String getFnumberIATA()
	{
		// Prefers FNI and falls back to FN, the reverse order of formatFN.
		return StringUtils.isEmpty(FNI) ? FN : FNI;
	}

	public String formatAlt(boolean withUnits)
	{
		// Returns null when the altitude was absent, so callers must handle null.
		return FAL == null ? null : NumericUtils.formatAlt(FAL);
	}

	public String formatSpd(boolean withUnits)
	{
		// Returns null when the ground speed was absent.
		return FGS == null ? null : NumericUtils.formatSpd(FGS, withUnits);
	}

	// Empty unless both ends are known, since the label splits the text on "-".
	public String formatORGDST()
	{
		return StringUtils.isEmpty(ORG) || StringUtils.isEmpty(DST) ? "" : ORG + "-" + DST;
	}

	public Integer getUniqueId()
	{
		return uniqueId;
	}

	public Integer getFCH()
	{
		return FCH;
	}

	public void setPrevFCH(Integer prevFCH)
	{
		this.prevFCH = prevFCH;
	}

	public LatLng getLocation()
	{
		return location;
	}

	public void setPrevLocation(LatLng prevLocation)
	{
		this.prevLocation = prevLocation;
	}

	public Double getFAL()
	{
		return FAL;
	}

	public Double getFGS()
	{
		return FGS;
	}

	public Double getFHD()
	{
		return FHD;
	}

	public void setFHD(Double FHD)
	{
		this.FHD = FHD;
	}

	public String getFAT()
	{
		return FAT;
	}

	public String getFAR()
	{
		return FAR;
	}

	public boolean isFAA()
	{
		return faa;
	}

	public boolean isGroundFlight()
	{
		return ground;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public Double getDeltaLat()
	{
		return deltaLat;
	}

	public void setDeltaLat(Double deltaLat)
	{
		this.deltaLat = deltaLat;
	}

	public Double getDeltaLon()
	{
		return deltaLon;
	}

	public void setDeltaLon(Double deltaLon)
	{
		this.deltaLon = deltaLon;
	}

	public long getLastSeen()
	{
		return lastSeen;
	}

	public void setLastSeen(long lastSeen)
	{
		this.lastSeen = lastSeen;
	}

	public Marker getMarker()
	{
		return marker;
	}

	public void setMarker(Marker marker)
	{
		this.marker = marker;
	}

	public ArrayList<TrackEntity> getTracks()
	{
		return tracks;
	}

	public void setTracks(ArrayList<TrackEntity> tracks)
	{
		this.tracks = tracks;
	}
}
