/*
 * Creates and opens the SQLite database named favorites, which holds the saved-locations table
 * defined by DBLocations. onCreate builds the table from DBLocations.TABLE_CREATE. onUpgrade from
 * a version below 3 adds the created_at and accessed_at columns and stamps every existing row with
 * the current time.
 */
package com.elvomex.draravik;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";
    public static final String DATABASE_NAME = "favorites";
    public static final int DATABASE_VERSION = 4;
    Context mContext;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    public SQLiteDatabase open() {
        // Locks on the context object passed in, so helpers built on the same context instance
        // open the database one at a time.
        synchronized (mContext) {
            SQLiteDatabase db = getWritableDatabase();
            return db;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBLocations.TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Each ALTER gives the new column a default of 0; the update with no where clause then
        // sets both columns to now on every existing row.
        if (oldVersion < 3) {
            long now = System.currentTimeMillis();
            db.execSQL("ALTER TABLE " + DBLocations.FAV_TABLE + " ADD COLUMN " + DBLocations.KEY_CREATED_AT +" long NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + DBLocations.FAV_TABLE + " ADD COLUMN " + DBLocations.KEY_ACCESSED_AT +" long NOT NULL DEFAULT 0");
            ContentValues cv = new ContentValues();
            cv.put(DBLocations.KEY_CREATED_AT, now);
            cv.put(DBLocations.KEY_ACCESSED_AT, now);
            db.update(DBLocations.FAV_TABLE, cv, null, null);
        }
    }
}
