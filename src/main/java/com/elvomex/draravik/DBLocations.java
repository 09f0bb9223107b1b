/*
 * Stores recently used locations in the SQLite table locationfavorites and reads them back as
 * UserLocation objects. Every public method builds its own DBHelper, opens the writable database,
 * does one operation and closes it, so no connection is shared between calls. Latitude and
 * longitude are stored as integers scaled by one million and are read back as degrees. accessed_at
 * orders the listings and decides which row is trimmed after an insert.
 */
package com.elvomex.draravik;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBLocations {
    private static final String TAG = "DBLocations";
    public static final String FAV_TABLE = "locationfavorites";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_LAT = "latitude";
    public static final String KEY_LON = "longitude";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_ACCESSED_AT = "accessed_at";

    /**
     * Row ids come from autoincrement, and both timestamps default to 0 when a caller supplies
     * none.
     */
    public static final String TABLE_CREATE =
            "create table " + FAV_TABLE + " ("
                    + KEY_ROWID + " integer primary key autoincrement, "
                    + KEY_NAME + " text not null, "
                    + KEY_LAT + " integer, "
                    + KEY_LON + " longitude integer, "
                    + KEY_CREATED_AT + " long not null default 0, "
                    + KEY_ACCESSED_AT + " long not null default 0"
                    + ");";


    /**
     * Both timestamps get the same now value, so the new row sorts first by accessed_at unless
     * another row has a later stamp; the returned id comes from insert, which gives -1 on failure.
     */
    public static long insertLocation(Context context, String name, int lat, int lon, long now) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_LAT, lat);
        initialValues.put(KEY_LON, lon);
        initialValues.put(KEY_CREATED_AT, now);
        initialValues.put(KEY_ACCESSED_AT, now);
        long inserted = database.insert(FAV_TABLE, null, initialValues);
        // keep only the 10 most recently accessed locations
        database.execSQL("DELETE FROM " + FAV_TABLE + " WHERE " + KEY_ROWID + " IN (SELECT " + KEY_ROWID
                + " FROM " + FAV_TABLE + " ORDER BY " + KEY_ACCESSED_AT + " DESC LIMIT 1 OFFSET 10);");
        // The trimming subquery selects at most one row, the eleventh by accessed_at descending,
        // so one insert removes at most one row and nothing is deleted while ten or fewer rows
        // exist.
        database.close();
        return inserted;
    }

    public static boolean deleteLocation(Context context, long rowId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.open();
        // True only when at least one row matched the id.
        boolean result = database.delete(FAV_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
        database.close();
        return result;
    }

    // assumes cursor in proper position
    private static UserLocation createFromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex(KEY_ROWID));
        String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
        // Stored integers are microdegrees, so 40712800 becomes 40.7128.
        double lat = cursor.getInt(cursor.getColumnIndex(KEY_LAT)) / 1E6;
        double lon = cursor.getInt(cursor.getColumnIndex(KEY_LON)) / 1E6;
        // getColumnIndexOrThrow makes a table without these columns fail here with an exception
        // instead of reading index -1.
        long created = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CREATED_AT));
        long accessed = cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ACCESSED_AT));

        UserLocation loc = new UserLocation();
        loc.id = id;
        loc.name = name;
        loc.lat = lat;
        loc.lon = lon;
        loc.created = created;
        loc.accessed = accessed;
        return loc;
    }

    public static List<UserLocation> getAllRecentLocations(Context context) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.open();
        // Passing null for the columns selects every column, and rows come back with the most
        // recently accessed first.
        Cursor cursor = database.query(FAV_TABLE, null, null, null, null,
                null, KEY_ACCESSED_AT + " DESC");
        List<UserLocation> ret = new ArrayList<UserLocation>();
        while (cursor.moveToNext()) {
            UserLocation loc = createFromCursor(cursor);
            ret.add(loc);
        }
        cursor.close();
        database.close();
        return ret;
    }

    // look up an individual location based on row id
    public static UserLocation getLocation(Context context, long rowId) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.open();
        Log.i(TAG, "Getting location with id " + rowId);
        // Distinct query on the id; when nothing matches, loc stays null and is returned as null.
        Cursor cursor = database.query(true, FAV_TABLE, null, KEY_ROWID + "=" + rowId,
                null, null, null, null, null);
        UserLocation loc = null;

        if (cursor.moveToFirst()){
            loc = createFromCursor(cursor);
        }
        cursor.close();
        database.close();
        return loc;
    }

    /**
     * Changes only the name and coordinates; both timestamps keep their values.
     */
    public static boolean updateLocation(Context context, long rowId, String name, int lat, int lon) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.open();
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        args.put(KEY_LAT, lat);
        args.put(KEY_LON, lon);
        boolean ret = database.update(FAV_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
        database.close();
        return ret;
    }

    public static boolean setAccessedAt(Context context, long rowId, long accessedAt) {
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase database = dbHelper.open();
        ContentValues cv = new ContentValues();
        cv.put(KEY_ACCESSED_AT, accessedAt);
        // The where clause uses SQLite's rowid, which for an integer primary key column holds the
        // same value as _id; the result is true only if a row was updated.
        boolean ret = database.update(FAV_TABLE, cv, "rowId = " + rowId, null) > 0;
        database.close();
        return ret;
    }
}
