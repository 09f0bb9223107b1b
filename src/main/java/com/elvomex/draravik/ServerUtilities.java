package com.elvomex.draravik;

import android.location.Address;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUtilities {

	final static String TAG = "DraraVik - ServerUtilities";

	final static String SERVER_BASE = "https://www.prayer-service.example/api/";

	/**
	 * The setting (a system property) that points the app's web services at another server, for
	 * example http://localhost:8080. Unset, the addresses in the code stand.
	 */
	public final static String SERVER_SETTING = "draravik.server";

	/** The address with its scheme and host replaced by the server setting, when it is set. */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_SETTING);
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	final static String SERVER_PAGE_DAILYIQAMAHTIMINGS = "salah_timings/daily.json";
	private final static String SERVER_PAGE_MASJIDSEARCH = "masjids/search.json";
	private final static String SERVER_PAGE_NEARBYMASJIDS = "masjids/nearby.json";

	final static String KEY_IQAMAH_TIMING = "salah_timing";
	final static String KEY_IQAMAH_MASJID_NAME = "masjid_name";
	final static String KEY_DAY = "day";
	final static String KEY_MONTH = "month";
	final static String KEY_FAJR = "fajr";
	final static String KEY_DHUHR = "dhuhr";
	final static String KEY_ASR = "asr";
	final static String KEY_MAGHRIB = "maghrib";
	final static String KEY_ISHA = "isha";

	private static final String KEY_MASJID_ARRAY = "masjids";
	private static final String KEY_MASJID_ID = "id";
	private static final String KEY_MASJID_NAME = "name";
	private static final String KEY_MASJID_ADDRESS = "address";
	private static final String KEY_MASJID_CITY = "city";
	private static final String KEY_MASJID_STATE = "state";
	private static final String KEY_MASJID_COUNTRY = "country";
	private static final String KEY_MASJID_LAT = "latitude";
	private static final String KEY_MASJID_LON = "longitude";
	private static final String KEY_MASJID_WEBSITE = "website";
	private static final String KEY_MASJID_PHONE = "phone";
	private static final String KEY_MASJID_IQAMAH_TIMINGS = "has_iqamah_timings";
	private static final String KEY_MASJID_DENOMINATION = "denomination";

	/**
	 * Reads the whole body line by line and re-adds a newline to each line. Any failure is
	 * rethrown as a bare IOException, which drops the cause.
	 */
	static String downloadPage(String query) throws IOException {
				
		Log.i(TAG, "Client requesting server page " + query);  
		String str = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpGet httpget = new HttpGet(query);
			HttpResponse response = httpclient.execute(httpget, localContext);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));

			String buffer = "";
			while ((buffer = reader.readLine()) != null) {
				// String concatenation in a loop copies the text each time, so cost grows with the
				// square of the response size.
				str += buffer + "\n";
			}
			reader.close();
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException();
		}

		return str;
	}

	/**
	 * Use the Google geocoding web service to get latitude/longitude data on a given address.     
	 * @param address
	 * @return the list of Address objects, or null if the lookup failed.
	 */
	public static List<Address> getLocationInfo(String address) {

		List<Address> addressList = null;

		try {
			// If encoding fails, the raw address is used in the URL unchanged.
			address = URLEncoder.encode(address, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
				
		String url = "http://maps.google.com/maps/api/geocode/json?address="
			    +address+"&sensor=false";
			    JSONObject jsonObject;
				String jsonReply = null;
				try {
					jsonReply = ServerUtilities.downloadPage(serverUrl(url));
					jsonObject = new JSONObject(jsonReply);
				
					JSONArray resultsArray = jsonObject.getJSONArray("results");
					// The list is created only after "results" parses. A download failure or bad
					// top-level JSON returns null, while an empty results array returns an empty
					// list.
					addressList = new ArrayList<Address>();

				    // Iterate through all possible addresses and build a list from them.
				    for (int i=0; i<resultsArray.length(); i++) {

				    	// Resets address object for every new iteration.
						Address addressObj = new Address(Locale.getDefault()); 

						// Get lat/lon into an address object.
				      double latitude = resultsArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
				      double longitude = resultsArray.getJSONObject(i).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
							  	
					 	// loop amongst results
					    String locality = null;
					    String adminArea = null;
					    String countryCode = null;
					    
					    
					    JSONArray addressComponents = resultsArray.getJSONObject(i).getJSONArray("address_components");
					    // A later component with a matching type overwrites an earlier one. A type
					    // with "locality" in its name, such as sublocality, also matches, and a
					    // part that is never found stays null.
					    for(int a = 0; a < addressComponents.length(); a++){
					      // loop amongst address_components to find a type matching "locality", "admin area", etc.
					      JSONObject acobj = addressComponents.getJSONObject(a);
					      JSONArray typesArray = acobj.getJSONArray("types");
					      
					      // Iteratively find several relevant address parts, such as locality and state.
					      for(int b = 0; b < typesArray.length(); b++){
					    	String type = typesArray.getString(b);
					    	// The order of these checks matters. "administrative_area_level_1"
					    	// contains "admin", while a type that contains both "locality" and
					    	// another key goes to locality.
					    	if (type.contains("locality")) {
					    		locality = acobj.getString("short_name");
					    	} else if (type.contains("admin")) {
					    		adminArea = acobj.getString("short_name");
					    	} else if (type.contains("country")) {
					    		countryCode = acobj.getString("short_name");
					    		}
					      	}
						}
					   addressObj.setLocality(locality);
					   addressObj.setAdminArea(adminArea);
					   
					   addressObj.setCountryCode(countryCode);
					   
					   addressObj.setLatitude(latitude);
					   addressObj.setLongitude(longitude);

					   addressList.add(addressObj);
					    
					}
				    
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

		return addressList;
	}
	
}
