/*
 * Stand-in for Google Cloud Messaging, the push service, whose library (play-services-gcm) no
 * registry serves. It holds only the members the app calls: an instance per context, a
 * registration id issued once for this install and kept in the app's private preferences, and the
 * type of an incoming push intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    /** The type of a regular message carrying the sender's data. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFS = "GoogleCloudMessagingStandIn";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The registration id of this install for the given senders, issued on the first call. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(KEY_REGISTRATION_ID, null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            if (!prefs.edit().putString(KEY_REGISTRATION_ID, regId).commit()) {
                throw new IOException("SERVICE_NOT_AVAILABLE");
            }
        }
        return regId;
    }

    /** The message_type extra of a received push intent; a regular message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
