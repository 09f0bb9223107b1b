package com.elvomex.draravik.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvomex.draravik.MyMosque;
import com.elvomex.draravik.PrefHelper;
import com.elvomex.draravik.R;
import com.draravik.apiv2.Masjid;
import com.draravik.apiv2.DraraVikApiV2;
import com.draravik.apiv2.SalahTimingCache;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GCMBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while
 * the service does its work. When the service is finished, it calls {@code completeWakefulIntent()} to release the wake lock.
 */
public class GCMIntentService extends IntentService {
    private static final String TAG = "GCMIntentService";
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Messages with no extras are ignored, but the wake lock is still released below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only regular messages
             * are handled, any other message type is ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // If it's a regular GCM message, post a notification of the received message.
                String message = extras.getString("message");
                // A push without a "message" field still produces a notification, using the
                // generic text.
                if (message == null) {
                    message = getString(R.string.new_mosque_message);
                }
                sendNotification(message);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String message) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MyMosque.class);
        intent.putExtra(MyMosque.INTENT_KEY_FORCE_REFRESH, true);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only the
        // latest notification carries the forceRefresh extra.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        DraraVikApiV2 api = new DraraVikApiV2(this);
        SalahTimingCache cache = api.getSalahTimingCache();

        // The title comes from the cached copy of the user's current masjid, not from the push
        // payload; with no cache entry it falls back to the generic text.
        Masjid masjid = cache.getCachedMasjid(PrefHelper.getIqamahMasjidId(this));

        // Append an ellipsis to the message
        String messageExpanded = message + "...";

        String notificationTitle = masjid == null ?
                getString(R.string.new_mosque_message)
                : masjid.name;

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(notificationTitle)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageExpanded))
                        .setContentText(messageExpanded)
                        .setAutoCancel(true)
                        .setSound(alarmSound);

        mBuilder.setContentIntent(contentIntent);
        // A fixed id means each new push replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
