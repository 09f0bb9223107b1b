package com.draravik.apiv2;

import android.content.Context;
import android.util.Log;

import com.elvomex.draravik.ServerUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the DraraVik web service, version 2. Each call blocks, so it belongs off the UI thread,
 * and reports a failure as null or false.
 */
public class DraraVikApiV2
{
	private static final String TAG = "DraraVikApiV2";
	private static final String API_BASE = "https://www.prayer-app.example/api/v2/";

	/** Reasons a user gives for a bad vote. */
	public enum Flags { DUPLICATE, DOES_NOT_EXIST, INCORRECT_LOCATION, INCORRECT_INFORMATION }

	private final Context context;

	public DraraVikApiV2(Context context)
	{
		this.context = context;
	}

	/** The address of a mosque's monthly timings, through the server setting. */
	public static String getMonthlyTimingsUrl(int masjidId)
	{
		return ServerUtilities.serverUrl(API_BASE + "salah_timings/monthly.json?masjid_id=" + masjidId);
	}

	/** The mosques near a place, nearest first; null on failure. */
	public List<Masjid> getNearbyMasjids(double latitude, double longitude)
	{
		return getMasjids("masjids/nearby.json?latitude=" + latitude + "&longitude=" + longitude);
	}

	/** The mosques whose name or city holds the query; null on failure. */
	public List<Masjid> searchMasjids(String query)
	{
		return getMasjids("masjids/search.json?query=" + encode(query));
	}

	/** A vote of 1 (the mosque is right) or -1 with one of Flags as the reason. */
	public boolean voteMasjid(int masjidId, int vote, String flag)
	{
		String form = "vote=" + vote + (flag == null ? "" : "&flag=" + encode(flag));
		return request("POST", "masjids/" + masjidId + "/vote.json", form) != null;
	}

	/** Links a push registration id to the mosque whose messages it receives. */
	public boolean sendGCMRegistration(String regId, int masjidId)
	{
		return request("POST", "gcm_registrations.json",
				"gcm_reg_id=" + encode(regId) + "&masjid_id=" + masjidId) != null;
	}

	public boolean sendGCMUnregistration(String regId)
	{
		return request("POST", "gcm_registrations/unregister.json", "gcm_reg_id=" + encode(regId)) != null;
	}

	public SalahTimingCache getSalahTimingCache()
	{
		return new SalahTimingCache(context);
	}

	private List<Masjid> getMasjids(String path)
	{
		String body = request("GET", path, null);
		if (body == null)
		{
			return null;
		}
		try
		{
			JSONArray array = new JSONObject(body).getJSONArray("masjids");
			List<Masjid> masjids = new ArrayList<Masjid>(array.length());
			for (int i = 0; i < array.length(); i++)
			{
				masjids.add(Masjid.createFromJson(array.getJSONObject(i)));
			}
			return masjids;
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Unreadable mosque list: " + e.getMessage());
			return null;
		}
	}

	/** The body of a successful answer, or null. */
	private static String request(String method, String path, String form)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(ServerUtilities.serverUrl(API_BASE + path)).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (form != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() / 100 != 2)
			{
				Log.e(TAG, method + " " + path + " answered " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, count);
			}
			in.close();
			return body.toString("UTF-8");
		}
		catch (IOException e)
		{
			Log.e(TAG, method + " " + path + " failed: " + e.getMessage());
			return null;
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/** The value for a form or query; an absent value is empty. */
	private static String encode(String value)
	{
		try
		{
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return value;
		}
	}
}
