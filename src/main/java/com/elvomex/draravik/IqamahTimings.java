/*
 * Fetches, parses and caches one masjid's prayer timings for a single day. getDayIqamahTimings
 * downloads JSON for a masjid id, month and day and turns it into an instance through
 * createFromJson. writeTimingToFile stores raw JSON text in one private file, and getCachedTimings
 * reads it back and parses it the same way. Only one day is cached at a time, and a cached entry
 * is returned only when its month and day match the request. Each method reports failure by
 * returning null or false instead of throwing.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class IqamahTimings
{
	private static final String TAG = "IqamahTimings";

	/**
	 * The file lives in the app's private files directory, and each write replaces the previous
	 * content.
	 */
	private static final String CACHE_FILE = "iqamahtimings.json";

	String masjidName;
	int month;
	int day;
	String fajr;
	String dhuhr;
	String asr;
	String maghrib;
	String isha;
	String json;
	int masjidId;

	/**
	 * Returns true only when the write, flush and close all finished without an exception.
	 */
	public static boolean writeTimingToFile( Context context, String jsonTimings )
	{
		boolean success = false;
		try {
			FileOutputStream fos = context.openFileOutput( CACHE_FILE, Context.MODE_PRIVATE );

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter( fos );
			outputStreamWriter.write( jsonTimings );
			outputStreamWriter.flush();
			outputStreamWriter.close();
			success = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return success;
	}

	public static IqamahTimings getCachedTimings( Context context, int month, int day )
	{
		IqamahTimings timings;
		try {
			// Reads the whole file in 1024-char chunks, appending only the characters actually
			// read each time.
			FileInputStream fis = context.openFileInput( CACHE_FILE );

			InputStreamReader inputStreamReader = new InputStreamReader( fis );
			StringBuilder fromFileBuilder = new StringBuilder();
			char[] inputBuffer = new char[1024];
			int count;
			// Fill the Buffer with data from the file
			while ( ( count = inputStreamReader.read( inputBuffer ) ) != -1 ) {
				fromFileBuilder.append( inputBuffer, 0, count );
				inputBuffer = new char[1024];
			}
			// Closing the reader closes the file stream under it.
			inputStreamReader.close();
			// Transform the chars to a String
			String fileStr = fromFileBuilder.toString();

			// Create an object from fileStr;
			timings = createFromJson( fileStr );

			// A parse failure and a stale date both yield null, so to the caller they look the
			// same as a missing file.
			if ( timings == null || timings.day != day || timings.month != month ) {
				Log.i( TAG, "Found timings, but not for the correct date." );
				return null;
			}

		} catch ( FileNotFoundException fnfe ) {
			Log.w( TAG, "Cache file doesn't exist yet." );
			return null;
		} catch ( IOException e ) {
			e.printStackTrace();
			return null;
		}

		return timings;
	}

	public static IqamahTimings createFromJson( String json )
	{
		IqamahTimings timings = new IqamahTimings();

		try {

			JSONObject rootJsonObject = new JSONObject( json );
			// masjid_name, month and day are required: if any of them is absent, the whole parse
			// fails and null is returned. The five prayer times use optString, so a missing one
			// becomes an empty string instead.
			JSONObject object = rootJsonObject.getJSONObject( ServerUtilities.KEY_IQAMAH_TIMING );

			timings.masjidName = object.getString( ServerUtilities.KEY_IQAMAH_MASJID_NAME );
			timings.month = object.getInt( ServerUtilities.KEY_MONTH );
			timings.day = object.getInt( ServerUtilities.KEY_DAY );

			timings.fajr = object.optString( ServerUtilities.KEY_FAJR );
			timings.dhuhr = object.optString( ServerUtilities.KEY_DHUHR );
			timings.asr = object.optString( ServerUtilities.KEY_ASR );
			timings.maghrib = object.optString( ServerUtilities.KEY_MAGHRIB );
			timings.isha = object.optString( ServerUtilities.KEY_ISHA );
			timings.json = json;

		} catch ( JSONException e ) {
			e.printStackTrace();
			timings = null;
		}

		return timings;
	}

	/**
	 * Attempts to download the days iqamah timings.
	 *
	 * @param month
	 * @param day
	 * @param masjidId
	 * @return Returns null if this fails.
	 */
	public static IqamahTimings getDayIqamahTimings( int month, int day, int masjidId )
	{
		String url = "https://api.mosque-times.example/api/salah_timings/daily.json?masjid_id=" + masjidId + "&month=" + month + "&day=" + day;
		String json;
		try {
			 // A network error returns null, and a reply that isn't the expected JSON also ends as
			 // null through createFromJson.
			 json = ServerUtilities.downloadPage(ServerUtilities.serverUrl(url));
		} catch (IOException ie) {
			ie.printStackTrace();
			return null;
		}
		Log.v(ServerUtilities.TAG, "Server returned: " + json);

		return createFromJson( json );
	}
}
