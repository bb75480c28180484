/*
 * Builds rows of the search list from positional JSON arrays, with one static factory per type.
 * Each factory fixes entityType and fills only that type's fields, so the other fields keep their
 * defaults of "" or 0. Callers use the isX tests to decide which getters mean anything. The public
 * constructor makes a header row whose text is set through setName.
 */
package com.draritia.android.entity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One row of the search list. Types: 0 airport, 1 airline, 2 aircraft, 3 country, 4 flight; a row
 * made with the plain constructor is a header (-1). Text fields are never null.
 */
public class SearchResultEntity {
	private int entityType = -1;
	private int id;
	private int flt_by;
	private double latitude, longitude;
	/**
	 * Initialised here because each factory fills only some of these fields.
	 */
	private String name = "", coicao = "", coiata = "", url = "", country = "", fat = "";
	private String org = "", orgi = "", dst = "", dsti = "";

	public SearchResultEntity() {
	}

	private SearchResultEntity(int entityType) {
		this.entityType = entityType;
	}

	/** ['icao','iata','airport',lat,lng] */
	public static SearchResultEntity initAirportJSON(JSONArray a) throws JSONException {
		// Every factory throws JSONException if the array is too short or an entry has the wrong
		// type.
		SearchResultEntity e = new SearchResultEntity(0);
		e.coicao = a.getString(0);
		e.coiata = a.getString(1);
		e.name = a.getString(2);
		e.latitude = a.getDouble(3);
		e.longitude = a.getDouble(4);
		return e;
	}

	/** ['coicao','coiata','airline',flt_by,'url'] */
	public static SearchResultEntity initAirlineJSON(JSONArray a) throws JSONException {
		SearchResultEntity e = new SearchResultEntity(1);
		e.coicao = a.getString(0);
		e.coiata = a.getString(1);
		e.name = a.getString(2);
		// getInt throws if index 3 is not numeric.
		e.flt_by = a.getInt(3);
		e.url = a.getString(4);
		return e;
	}

	/** [uid,'fat','far']: the registration is the row's name */
	public static SearchResultEntity initAircraftJSON(JSONArray a) throws JSONException {
		SearchResultEntity e = new SearchResultEntity(2);
		e.id = a.getInt(0);
		e.fat = a.getString(1);
		e.name = a.getString(2);
		return e;
	}

	/** ['country'] */
	public static SearchResultEntity initCountryJSON(JSONArray a) throws JSONException {
		SearchResultEntity e = new SearchResultEntity(3);
		e.country = a.getString(0);
		// The country doubles as the name, so the row text is read the same way as for other
		// types.
		e.name = e.country;
		return e;
	}

	/** [uid,'fn','fni','org','orgi','dst','dsti'] */
	public static SearchResultEntity initFlightsJSON(JSONArray a) throws JSONException {
		SearchResultEntity e = new SearchResultEntity(4);
		e.id = a.getInt(0);
		// The name is the flight number at index 1; index 2 is not read.
		e.name = a.getString(1);
		e.org = a.getString(3);
		e.orgi = a.getString(4);
		e.dst = a.getString(5);
		e.dsti = a.getString(6);
		return e;
	}

	public int getEntityType() {
		return entityType;
	}

	/**
	 * The type tests are exclusive: each is true for one type only, and all are false for a header
	 * row.
	 */
	public boolean isAirport() {
		return entityType == 0;
	}

	public boolean isAirline() {
		return entityType == 1;
	}

	public boolean isAircraft() {
		return entityType == 2;
	}

	public boolean isCountry() {
		return entityType == 3;
	}

	public boolean isFlight() {
		return entityType == 4;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getCoicao() {
		return coicao;
	}

	public String getCoiata() {
		return coiata;
	}

	public int getFlt_by() {
		return flt_by;
	}

	public String getUrl() {
		return url;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCountry() {
		return country;
	}

	public String getFat() {
		return fat;
	}

	public String getOrg() {
		return org;
	}

	public String getOrgi() {
		return orgi;
	}

	public String getDst() {
		return dst;
	}

	public String getDsti() {
		return dsti;
	}
}
