/*
 * Starts BackgroundLocationService once the device finishes booting; any other intent is only
 * logged as an error.
 */
package com.elvomex.draravik.bglocation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocationServiceManager extends BroadcastReceiver {

    private static final String TAG = "LocationServiceManager";

	@Override
	public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.e(TAG, "Received unexpected intent " + intent.toString());
        } else {
            Intent startServiceIntent = new Intent(context, BackgroundLocationService.class);
            // startService returns null when the service cannot be found, which is logged.
            ComponentName svcName = context.startService(startServiceIntent);
            if (svcName == null)
                Log.e(TAG, "Could not start service " + BackgroundLocationService.class.getName());
        }
	}
}
