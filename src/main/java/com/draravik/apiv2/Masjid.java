package com.draravik.apiv2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mosque as the DraraVik server describes it. Coordinates are in degrees.
 */
public class Masjid implements Serializable
{
	public int id;
	public String name;
	public String address;
	public String phone;
	public String website;
	public float latitude;
	public float longitude;
	public int votePositive;
	public int voteNegative;
	public String monthlyInfo;
	public int monthHijriAdjust;
	public boolean adsDisabled;

	/** A mosque of the server's lists; id, name and coordinates are required. */
	static Masjid createFromJson(JSONObject json) throws JSONException
	{
		Masjid masjid = new Masjid();
		masjid.id = json.getInt("id");
		masjid.name = json.getString("name");
		masjid.latitude = (float) json.getDouble("latitude");
		masjid.longitude = (float) json.getDouble("longitude");
		masjid.address = json.optString("address");
		masjid.phone = json.optString("phone");
		masjid.website = json.optString("website");
		masjid.votePositive = json.optInt("vote_positive");
		masjid.voteNegative = json.optInt("vote_negative");
		return masjid;
	}
}
