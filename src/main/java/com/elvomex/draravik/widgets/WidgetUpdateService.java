/*
 * Started service that sends an update broadcast to each installed widget provider of this
 * package, carrying all of that provider's widget ids, and then stops itself.
 */
package com.elvomex.draravik.widgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.IBinder;

/**
 * Asks each of the app's home-screen widget providers to update its widgets, then stops.
 */
public class WidgetUpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
			// getInstalledProviders lists every provider on the device, so providers from other
			// packages are skipped.
			if (info.provider.getPackageName().equals(getPackageName())) {
				sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
						.setComponent(info.provider)
						.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider)));
			}
		}
		// Passing startId stops the service only if no later start request has arrived.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
