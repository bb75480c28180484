/*
 * SQLite helper for draritia.db, schema version 1, holding one profiles table. insertProfile adds
 * one row per call, and nothing stops duplicate captions or positions. getProfiles returns a
 * cursor over every row, ordered by the autoincrement id. The caller must close that cursor.
 */
package com.draritia.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Favourite map positions ("profiles"): caption, position and zoom.
 */
public class Database extends SQLiteOpenHelper {

	public Database(Context context) {
		super(context, "draritia.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, caption TEXT, lat REAL, lon REAL, zoom REAL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertProfile(String caption, double lat, double lon, Float zoom) {
		ContentValues values = new ContentValues();
		values.put("caption", caption);
		values.put("lat", lat);
		values.put("lon", lon);
		// A null zoom is stored as SQL NULL.
		values.put("zoom", zoom);
		getWritableDatabase().insert("profiles", null, values);
	}

	/**
	 * Columns: _id, caption, lat, lon, zoom, oldest first.
	 */
	public Cursor getProfiles() {
		// A null column list returns every column, and ordering by _id gives insertion order.
		return getReadableDatabase().query("profiles", null, null, null, null, null, "_id");
	}
}
