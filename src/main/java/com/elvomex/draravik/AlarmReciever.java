package com.elvomex.draravik;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvomex.draravik.PrayTime.SalahName;

/**
 * Receives the alarm NotificationScheduler sets for the next adhan or reminder, notifies the user,
 * then has the scheduler set the alarm after it.
 */
public class AlarmReciever extends BroadcastReceiver {

	public static final String ACTION_NOTIFY_USER = "com.elvomex.draravik.ACTION_NOTIFY_USER";
	public static final int NOTIFICATION_ID = 3;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Released by NotificationScheduler once the next alarm is set.
		WakeLocker.acquire(context);
		notifyUser(context, intent.getStringExtra("Salah"), intent.getStringExtra("NotificationType"));

		Intent scheduler = new Intent(context, NotificationScheduler.class);
		context.stopService(scheduler);
		context.startService(scheduler);
	}

	/**
	 * An adhan with a sound chosen plays through AdhanPlayerService; a reminder, or an adhan with
	 * no sound, is a notification.
	 */
	public static void notifyUser(Context context, String salahName, String notificationType) {
		int adhanResId = PrefHelper.getAdhanEnabled(context, SalahName.valueOf(salahName));
		if ("Adhan".equals(notificationType) && adhanResId > 0) {
			Intent adhan = new Intent(context, AdhanPlayerService.class);
			adhan.putExtra(AdhanPlayerService.KEY_SALAH_NAME, salahName);
			adhan.putExtra(AdhanPlayerService.KEY_ADHAN_RES_ID, adhanResId);
			adhan.putExtra(AdhanPlayerService.KEY_ADHAN_TIME, System.currentTimeMillis());
			context.startService(adhan);
		} else {
			String trSalahName = context.getString(PrayTimeHelper.getSalahNameFromResources(salahName));
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFICATION_ID, NotificationGenerator.createHoneycombNotification(context, salahName,
					trSalahName, notificationType));
		}
	}
}
