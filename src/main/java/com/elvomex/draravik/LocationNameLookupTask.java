/*
 * Reverse-geocodes a coordinate pair off the UI thread and reports either a display name or a
 * failure to a LocationNameListener. A countdown thread started in onPreExecute keeps
 * useEstimatedLocation true for about seven seconds. onPostExecute reports success only if that
 * flag is still set and an address came back, so lookups that run past the countdown are reported
 * as failures.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;

import java.util.List;

public class LocationNameLookupTask extends AsyncTask<Double, Void, Address> {

	Context context;
	LocationNameListener listener;
	private Double lat;
	private Double lon;
	public volatile boolean useEstimatedLocation;
	Object lock = new Object();

	LocationNameLookupTask( Context context, LocationNameListener listener ) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		// Set before the thread starts, so a lookup that ends first still counts.
		useEstimatedLocation = true;
		Thread countThread = new Thread(countdownRunnable);
		countThread.start();
	}

	@Override
	protected Address doInBackground( Double... params ) {
		// The task must be executed with latitude first, then longitude. Both values are kept for
		// the callbacks.
		this.lat = params[0];
		this.lon = params[1];
		Address address = reverseGeocode( lat, lon );
		return address;
	}

	@Override
	protected void onPostExecute( Address address ) {
		if ( useEstimatedLocation && address != null ) {
			String locName = generateNameForAddress( address );
			listener.onSuccess( lat, lon, locName, address.getCountryCode() );
		} else {
			listener.onFailure( lat, lon );
		}
	}

	private String generateNameForAddress( Address address ) {
		// Falls back from locality to admin area, then feature name, then sub-admin area, and
		// finally to the address's own "lat, lon" text such as "21.4225, 39.8262", so the result
		// is never null.
		String name = address.getLocality();
		if ( name == null ) name = address.getAdminArea();
		if ( name == null ) name = address.getFeatureName();
		if ( name == null ) name = address.getSubAdminArea();
		if ( name == null ) name = address.getLatitude() + ", " + address.getLongitude();
		return name;
	}

	Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			useEstimatedLocation = true;
			synchronized ( lock ) {
				try {
					// Waits up to 7000 ms. Nothing in this class notifies lock, so the wait
					// normally runs until it times out.
					lock.wait( 7000 );
				} catch ( InterruptedException ie ) {
				}
				useEstimatedLocation = false;
			}
		}
	};

	private Address reverseGeocode( double lat, double lon ) {
		List<Address> addresses = ServerUtilities.getLocationInfo( lat + "," + lon );

		if ( addresses == null || addresses.isEmpty() ) {
			return null;
		}

		// Only the first geocoder result is used.
		return addresses.get( 0 );
	}

	public interface LocationNameListener {
		void onSuccess( double lat, double lon, String locationName, String countryCode);
		void onFailure( double lat, double lon );
	}
}
