package com.draravik.apiv2;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.toolbox.DiskBasedCache;

import org.json.JSONObject;

/**
 * Reads the monthly timings answers that My Mosque's request queue keeps in the app's cache
 * directory, keyed as Volley keys a request: its method, ":" and its address.
 */
public class SalahTimingCache
{
	private final Context context;

	SalahTimingCache(Context context)
	{
		this.context = context;
	}

	/** The mosque of the last monthly timings answer received for it, or null if there is none. */
	public Masjid getCachedMasjid(int masjidId)
	{
		DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
		cache.initialize();
		Cache.Entry entry = cache.get(Request.Method.GET + ":" + DraraVikApiV2.getMonthlyTimingsUrl(masjidId));
		if (entry == null)
		{
			return null;
		}
		try
		{
			SalahTimings timings = SalahTimings.createFromJson(new JSONObject(new String(entry.data, "UTF-8")));
			return timings == null ? null : timings.masjid;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
