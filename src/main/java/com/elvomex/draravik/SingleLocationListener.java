package com.elvomex.draravik;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

/**
 * A location listener that delivers a single location fix and then unregisters itself.
 *
 */
public class SingleLocationListener implements LocationListener {

	/***
	 * Allow clients to register a listener for receiving the location callback.
	 *
	 */
	public interface OnLocationReceivedListener {
		public void onLocationReceived(double lat, double lon);		
	}
	
	LocationManager lm;
	Dialog dialog;	
	OnLocationReceivedListener onLocationReceivedListener;
	Context context;
	
	/**
	 * The received-location listener is not set here, so it must be supplied separately before
	 * updates are requested.
	 */
	public SingleLocationListener(Context context, LocationManager lm, Dialog dialog){
		this.lm = lm;
		this.context = context;
		this.dialog = dialog;
	}
	
	/* Called when a location is received
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// The dialog is only dismissed if still showing, so a fix arriving after the user closed
		// it does nothing to the dialog.
		if (dialog.isShowing())
			dialog.dismiss();
		
		// Unregistering before the callback makes this a one-shot listener; later fixes queued by
		// the manager are not handled.
		lm.removeUpdates(this);
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		
		
		// A listener must be set with setOnLocationReceivedListener before any fix arrives; this
		// field is never given a default.
		onLocationReceivedListener.onLocationReceived(lat, lng);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(context, provider.toUpperCase() + " is disabled. Please enable in your phone's settings.", Toast.LENGTH_LONG).show();		
	}

	@Override
	public void onProviderEnabled(String provider) {
		//do nothing		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (status == LocationProvider.OUT_OF_SERVICE){
			Toast.makeText(context, provider.toUpperCase() + " is currently out of service. Please try again later.", Toast.LENGTH_LONG).show();
		}		
	}
	
	/****
	 * Clients can use this to be notified of the location.
	 * 
	 * @param listener
	 */
	public void setOnLocationReceivedListener(OnLocationReceivedListener listener){
		this.onLocationReceivedListener = listener;		
	}

}
