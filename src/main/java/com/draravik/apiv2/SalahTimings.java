/*
 * Parses a JSON payload for one masjid into a Masjid, a list of per-day SalahTiming records and a
 * list of PushMessage objects, then picks the timing that fits a given date. createFromJson is the
 * entry point: it reads the "masjid" object and its optional "salah_timings" and "push_messages"
 * arrays, and returns null if any required field is missing or malformed. getClosestTiming then
 * searches the parsed timings by month and day.
 */
package com.draravik.apiv2;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalahTimings implements Serializable
{		
	public static String TAG = "APIV2 SalahTimings";
	
	public Masjid masjid;
	/**
	 * Filled only through addTiming while parsing, in JSON array order; getClosestTiming falls
	 * back to the first element.
	 */
	private List<SalahTiming> salahTimings;
	private List<PushMessage> pushMessages;
	
	static final String KEY_DAY = "day";
	static final String KEY_MONTH = "month";
	
	static final String KEY_FAJR = "fajr";
	static final String KEY_DHUHR = "dhuhr";
	static final String KEY_ASR = "asr";
	static final String KEY_MAGHRIB = "maghrib";
	static final String KEY_ISHA = "isha";
	static final String KEY_SUNRISE_ADHAN = "sunrise_adhan";
	static final String KEY_FAJR_ADHAN = "fajr_adhan";
	static final String KEY_DHUHR_ADHAN = "dhuhr_adhan";
	static final String KEY_ASR_ADHAN = "asr_adhan";
	static final String KEY_MAGHRIB_ADHAN = "maghrib_adhan";
	static final String KEY_ISHA_ADHAN = "isha_adhan";

	
	public static String KEY_MASJID = "masjid";
	public static String KEY_ID = "id";
	public static String KEY_NAME = "name";
	public static String KEY_LATITUDE = "latitude";
	public static String KEY_LONGITUDE = "longitude";
	public static String KEY_MONTHLY_INFO = "monthly_info";	
	public static String KEY_MONTH_HIJRI_ADJUST = "month_hijri_adjust";
	public static String KEY_ADS_DISABLED = "ads_disabled";
	
	public static String KEY_SALAH_TIMINGS = "salah_timings";    
    public static String KEY_SALAH_TIMING = "salah_timing";	
    
	public static String KEY_PUSH_MESSAGES = "push_messages";
	public static String KEY_PUSH_MESSAGE = "push_message";    
	
	public SalahTimings()
	{
		this.salahTimings = new ArrayList<SalahTiming>();
		this.pushMessages = new ArrayList<PushMessage>();
	}
	
	public void addTiming(SalahTiming timing)
	{
		this.salahTimings.add(timing);
	}
	
	// Parse from JSON
	public static SalahTimings createFromJson(JSONObject json) 
	{
		// Starts as null and is reset to null in the catch, so a failure partway through never
		// returns a half-built object.
		SalahTimings salahTimings = null;
		try
		{
			// factory method
			salahTimings = new SalahTimings();
			
			// The get* calls throw JSONException on a missing key or wrong type, which the catch
			// turns into a null result; the opt* calls below supply defaults instead (empty
			// string, 0, false).
			JSONObject masjidJson = json.getJSONObject(SalahTimings.KEY_MASJID);
			salahTimings.masjid = new Masjid();
			salahTimings.masjid.id = masjidJson.getInt(SalahTimings.KEY_ID);
			salahTimings.masjid.name = masjidJson.getString(SalahTimings.KEY_NAME);
			salahTimings.masjid.latitude = (float) masjidJson.getDouble(SalahTimings.KEY_LATITUDE);
			salahTimings.masjid.longitude = (float) masjidJson.getDouble(SalahTimings.KEY_LONGITUDE);
			salahTimings.masjid.monthlyInfo = masjidJson.optString(SalahTimings.KEY_MONTHLY_INFO);
			salahTimings.masjid.monthHijriAdjust = masjidJson.optInt(SalahTimings.KEY_MONTH_HIJRI_ADJUST, 0);
			salahTimings.masjid.adsDisabled = masjidJson.optBoolean(SalahTimings.KEY_ADS_DISABLED, false);
						
			// process salah timings array
			JSONArray timingsArray = masjidJson.optJSONArray(SalahTimings.KEY_SALAH_TIMINGS);
			// A missing array leaves the list empty rather than failing, but one entry lacking any
			// of its twelve fields fails the whole parse.
			if(timingsArray != null)
			{
				for(int i = 0; i < timingsArray.length(); i++)
				{
					JSONObject timingObject = timingsArray.getJSONObject(i);
					// Each array element is a wrapper such as {"salah_timing": {...}}, so the
					// record sits one level deeper.
					JSONObject timing = timingObject.getJSONObject(SalahTimings.KEY_SALAH_TIMING);
					SalahTiming salahTiming = new SalahTiming();
					salahTiming.month = timing.getInt(SalahTimings.KEY_MONTH);
					salahTiming.day = timing.getInt(SalahTimings.KEY_DAY);
					
					salahTiming.fajr = timing.getString(SalahTimings.KEY_FAJR);
					salahTiming.dhuhr = timing.getString(SalahTimings.KEY_DHUHR);
					salahTiming.asr = timing.getString(SalahTimings.KEY_ASR);
					salahTiming.maghrib = timing.getString(SalahTimings.KEY_MAGHRIB);
					salahTiming.isha = timing.getString(SalahTimings.KEY_ISHA);
					
					salahTiming.fajr_adhan = timing.getString(SalahTimings.KEY_FAJR_ADHAN);
					salahTiming.sunrise_adhan = timing.getString(SalahTimings.KEY_SUNRISE_ADHAN);
					salahTiming.dhuhr_adhan = timing.getString(SalahTimings.KEY_DHUHR_ADHAN);
					salahTiming.asr_adhan = timing.getString(SalahTimings.KEY_ASR_ADHAN);
					salahTiming.maghrib_adhan = timing.getString(SalahTimings.KEY_MAGHRIB_ADHAN);
					salahTiming.isha_adhan = timing.getString(SalahTimings.KEY_ISHA_ADHAN);
					salahTimings.addTiming(salahTiming);
				}
			}
			
			// process push messages array
			JSONArray pmArray = masjidJson.optJSONArray(SalahTimings.KEY_PUSH_MESSAGES);
			if(pmArray != null)
			{
				for(int i = 0; i < pmArray.length(); i++)
				{
					JSONObject pmObject = pmArray.getJSONObject(i);
					// Push messages use the same wrapper shape under "push_message", and parsing
					// each one is left to PushMessage.createFromJson.
					JSONObject pmJson = pmObject.getJSONObject(SalahTimings.KEY_PUSH_MESSAGE);
					PushMessage pmsg = PushMessage.createFromJson(pmJson);
					salahTimings.pushMessages.add(pmsg);
				}
			}						
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Error parsing salah timings json.");
			salahTimings = null;
		}
		
		return salahTimings;
	}
	
	public List<PushMessage> getPushMessages()
	{
		// Returns the internal list itself, so changes the caller makes show up in this object.
		return this.pushMessages;
	}
	
	// Search for the salah timing object that matches the passed in month and day,
	// else the closest earlier day of that month, else the first one
	public SalahTiming getClosestTiming(int year, int month, int day)
	{
		SalahTiming monthTiming = null;
		SalahTiming closest = null;
		// With days 1 to 31 a difference is at most 30, so the first earlier same-month entry
		// always replaces this start value.
		int closestDiff = 32;
		
		// An empty list leaves closest null, and the method then returns null.
		if(!this.salahTimings.isEmpty())
			closest = this.salahTimings.get(0);
		
		if(closest != null)
		{
			for(int i = 0; i < this.salahTimings.size(); i++)
			{
				monthTiming = this.salahTimings.get(i);
				// An exact match returns at once, so among duplicate dates the first in list order
				// wins.
				if(monthTiming.month == month && monthTiming.day == day)
					return monthTiming;
				
				// Only entries from the same month on or before the day qualify. With March 1, 8
				// and 15 and a request for March 12, the diffs are 11 and 4 and March 15 is
				// skipped, so March 8 is chosen.
				if(monthTiming.month == month && monthTiming.day <= day)
				{
					int diff = day - monthTiming.day;
					if(diff < closestDiff)
					{
						closestDiff = diff;
						closest = monthTiming;
					}
				}
			}
			
			// If nothing qualified, closest is still element 0. For example, a request for March 1
			// when only March 8 and April 1 exist returns the first list entry.
			monthTiming = closest;
		}
		
		return monthTiming;
	}
}
