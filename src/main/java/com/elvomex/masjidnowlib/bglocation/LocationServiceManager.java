/*
 * Listens for broadcasts and, only for the boot-completed action, starts BackgroundLocationService
 * so location updates resume after a reboot; any other action is logged as an error.
 */
package com.elvomex.masjidnowlib.bglocation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import com.elvomex.draravik.bglocation.BackgroundLocationService;

/**
 * Starts the LocationService at device bootup.
 */
public class LocationServiceManager extends BroadcastReceiver {

    private static final String TAG = "LocationServiceManager";

    public LocationServiceManager() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // BOOT_COMPLETED—start the location service
        if (! Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ) {

            Log.e(TAG, "Received unexpected intent " + intent.toString());

        } else {

            Intent serviceIntent = new Intent(context, BackgroundLocationService.class);
            ComponentName svcName = context.startService(serviceIntent);

            // startService returns null when the named service cannot be found, so that case is
            // only logged.
            if (svcName == null) {

                Log.e(TAG, "Could not start service " + BackgroundLocationService.class.getName());

            }
        }
    }
}
