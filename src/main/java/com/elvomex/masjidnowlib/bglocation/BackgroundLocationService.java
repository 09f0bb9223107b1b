/*
 * Runs a started service that, when Google Play services report available, connects a
 * LocationClient and, once connected, asks the fused provider to deliver balanced-power location
 * fixes as broadcasts to LocationReceiver through a PendingIntent. Connecting is asynchronous:
 * onStartCommand only calls connect(), and onConnected does the registration. mInProgress marks a
 * pending connect so repeated starts do not call connect() again, and failure, disconnection and
 * destruction clear it. onDestroy removes the updates with the same PendingIntent and drops the
 * client, and bound callers reach the running instance through LocalBinder.
 */
package com.elvomex.masjidnowlib.bglocation;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Service used to receive location updates from the Fused Location Provider.
 */
public class BackgroundLocationService extends Service implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = "BackgroundLocationService";

    /**
     * Handed to every bound client; its getServerInstance returns this running service.
     */
    IBinder mBinder = new LocalBinder();
    /**
     * Set in onConnected and reused in onDestroy to remove the same updates that were requested.
     */
    PendingIntent locationIntent;
    private LocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    private boolean mInProgress;
    private Boolean servicesAvailable = false;

    public class LocalBinder extends Binder {
        public BackgroundLocationService getServerInstance() {
            return BackgroundLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInProgress = false;
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // The constants give a 60-minute preferred interval and a 15-minute floor, so fixes may
        // arrive as often as every 15 minutes.
        mLocationRequest.setInterval(Constants.UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(Constants.FASTEST_INTERVAL);
        // Checked only once per instance; if Play services are missing, onStartCommand never
        // connects and onDestroy skips its cleanup.
        servicesAvailable = isPlayServicesConnected();
        mLocationClient = new LocationClient(this, this, this);
    }

    private boolean isPlayServicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            Log.i(TAG, "GPlay Services not available/connected.");
            return false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Connects only when Play services are available, no client is connected and no connect is
        // pending; otherwise the start request just keeps the service sticky.
        if (servicesAvailable && (mLocationClient == null || !mLocationClient.isConnected()) && !mInProgress) {
            setUpLocationClientIfNeeded();
            if (!mLocationClient.isConnected() || !mLocationClient.isConnecting() && !mInProgress) {
                Log.i(TAG, "LocationService onStartCommand");
                mInProgress = true;
                mLocationClient.connect();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, which runs
        // onCreate and this connect path again.
        return START_STICKY;
    }

    /**
     * Recreates the client after onDisconnected has set it to null.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(this, this, this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public String getTime() {
        SimpleDateFormat mDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return mDateFormat.format(new Date());
    }

    @Override
    public void onDestroy() {
        mInProgress = false;
        if (servicesAvailable && mLocationClient != null) {
            // Uses the same PendingIntent given in onConnected, so only a connected client has
            // updates to remove.
            if (mLocationClient.isConnected()) {
                mLocationClient.removeLocationUpdates(locationIntent);
            }
            mLocationClient.disconnect();
            mLocationClient = null;
        }
        Log.i(TAG, "LocationService destroyed.");
        super.onDestroy();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mInProgress = false;
        if (connectionResult.hasResolution()) {
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Intent intent = new Intent(this, LocationReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this request code and intent,
        // so locationIntent is the live one that onDestroy removes.
        locationIntent = PendingIntent.getBroadcast(getApplicationContext(), 14872, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (mLocationClient != null) {
            mLocationClient.requestLocationUpdates(mLocationRequest, locationIntent);
            Log.i(TAG, "GPlay Services now connected... registered for location updates...");
        }
    }

    @Override
    public void onDisconnected() {
        // Clearing both lets the next onStartCommand build a fresh client and connect again.
        mInProgress = false;
        mLocationClient = null;
        Log.i(TAG, "GPlay Services now disconnected.");
    }
}
