package com.elvomex.masjidnowlib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvomex.draravik.DBHelper;
import com.elvomex.draravik.DBLocations;

/**
 * The favourite locations, kept in the app's saved-locations table (the one DBLocations keeps).
 * Coordinates are integer microdegrees. The cursors stay usable until close().
 */
public class FavoritesDBAdapter {
	private final Context context;
	private SQLiteDatabase db;

	public FavoritesDBAdapter(Context context) {
		this.context = context;
	}

	public FavoritesDBAdapter open() {
		db = new DBHelper(context).open();
		return this;
	}

	public void close() {
		db.close();
	}

	/** All favourites, most recently used first, with _id, name, latitude and longitude. */
	public Cursor getAllLocationFavorites() {
		return db.query(DBLocations.FAV_TABLE, null, null, null, null, null, DBLocations.KEY_ACCESSED_AT + " DESC");
	}

	/** The favourite with the row id, the cursor on its row. */
	public Cursor getLocationFavorite(long rowId) {
		Cursor cursor = db.query(DBLocations.FAV_TABLE, null, DBLocations.KEY_ROWID + " = ?",
				new String[] {String.valueOf(rowId)}, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	public long insertLocationFavorite(String name, int latitude, int longitude) {
		return DBLocations.insertLocation(context, name, latitude, longitude, System.currentTimeMillis());
	}

	public boolean updateLocationFavorite(long rowId, String name, int latitude, int longitude) {
		return DBLocations.updateLocation(context, rowId, name, latitude, longitude);
	}

	public boolean deleteLocationFavorite(long rowId) {
		return DBLocations.deleteLocation(context, rowId);
	}
}
