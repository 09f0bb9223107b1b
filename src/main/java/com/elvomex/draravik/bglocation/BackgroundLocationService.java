/*
 * Keeps a sticky background service that connects to Google Play services and, once connected,
 * asks the fused location provider for balanced-power updates, passing each fix to a new
 * LocationReceiver. onCreate builds the request and records once whether Play services is
 * available. onStartCommand builds and connects the client only when that check passed and no
 * request, connection or connect attempt is already under way. onConnected starts the updates and
 * sets requestingLocationUpdates; a SecurityException, onConnectionFailed and onDestroy clear it,
 * so a later start command connects again. Callers in the same process can bind and reach the
 * service instance through LocalBinder.
 */
package com.elvomex.draravik.bglocation;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackgroundLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener{

	private static final String TAG = "BGLocationService";

	private GoogleApiClient googleApiClient;
	private LocationRequest mLocationRequest;

    IBinder mBinder = new LocalBinder();

	/**
	 * Only onCreate sets this, so if Play services was missing at creation no start command
	 * connects until the service is created again.
	 */
	private Boolean servicesAvailable = false;

	/**
	 * True from the update request in onConnected until a failure, a permission error or destroy;
	 * while true, onStartCommand does not reconnect.
	 */
	private boolean requestingLocationUpdates;

	PendingIntent locationIntent;
	
	@Override
	public void onCreate() {

		super.onCreate();
		requestingLocationUpdates = false;
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Constants gives 60 × 60,000 = 3,600,000 ms, so updates come about hourly, while the
        // fastest interval lets fixes arrive as often as every 900,000 ms (15 minutes).
        mLocationRequest.setInterval(Constants.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(Constants.FASTEST_INTERVAL);
		servicesAvailable = isPlayServicesConnected();

	}

    public BackgroundLocationService() {
	}
	
	@Override
	public void onLocationChanged(Location location) {
        // A fresh receiver per fix, with the service as its context; no state carries over between
        // fixes.
        LocationReceiver receiver = new LocationReceiver(this);
        receiver.onNewLocation(location);
	}
   
    private boolean isPlayServicesConnected() {
        // Check that Google Play services is available
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
            // Google Play services was not available for some reason
        } else {
            Log.i(TAG, "GPlay Services not available/connected.");
            return false;
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "LocationService onStartCommand");

        if(googleApiClient != null)
		    Log.i(TAG, "Google Play Services state: Connected? "+googleApiClient.isConnected()+" Connecting? "+googleApiClient.isConnecting());
		// Connect when no client exists yet, or when the existing one is idle: not requesting
		// updates, not connected and not connecting.
		if (servicesAvailable) {
			// Connect the client.
			if(googleApiClient == null)
				setUpLocationClientIfNeeded();
			else if (!requestingLocationUpdates && !googleApiClient.isConnected() && !googleApiClient.isConnecting())
				setUpLocationClientIfNeeded();
		}

		// START_STICKY has the system restart the service after killing it, which runs
		// onStartCommand again and reconnects.
		return START_STICKY;
	}


	/**
	 * 
	 * Create the default location client - used to add the listener to the
	 * client and to get the current location
	 */
	private void setUpLocationClientIfNeeded() {

		// The client is built once and reused; connect is skipped while updates are already
		// flowing.
		if (googleApiClient == null)
			googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
	            .addApi(LocationServices.API)
				.build();
		if (!requestingLocationUpdates)
			googleApiClient.connect();
	}

	
	
	/* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns the current time, formatted.
     */
    public String getTime() {
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return mDateFormat.format(new Date());
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
		requestingLocationUpdates = false;
		if (servicesAvailable && googleApiClient != null) {
			// Disconnecting ends the connection that carries the location updates.
			googleApiClient.disconnect();
		}
		Log.i(TAG, "LocationService destroyed.");
    	super.onDestroy();
    }

    /**
     * Inner class for local binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the outer service itself, so a bound caller in the same process can call its
         * methods directly.
         */
        public BackgroundLocationService getServerInstance() {
            return BackgroundLocationService.this;
        }
    }


	@Override
	public void onConnected(Bundle connectionHint) {
        try {
			Log.i(TAG, "Connected to GooglePlayServices, now requesting location updates...");
			// Set before the request; a SecurityException clears it and disconnects, so the next
			// onStartCommand connects again.
			requestingLocationUpdates = true;
            // Passing this as the listener routes every fix to onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, mLocationRequest, this);
        } catch(SecurityException e){
			Log.i(TAG, "User did not grant permission for location.");
            e.printStackTrace();
            requestingLocationUpdates = false;
            googleApiClient.disconnect();
        }
	}

	@Override
	public void onConnectionSuspended(int i) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Clearing the flag lets the next onStartCommand retry, since a failed client is neither
		// connected nor connecting.
		requestingLocationUpdates = false;
        Log.e(TAG, "Connecting to GooglePlayServices failed"+connectionResult);
        if (connectionResult.hasResolution()) {
        }
	}

}
