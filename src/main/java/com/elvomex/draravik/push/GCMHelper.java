package com.elvomex.draravik.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elvomex.draravik.DraraVik;
import com.elvomex.draravik.PrefHelper;
import com.elvomex.draravik.R;
import com.draravik.apiv2.DraraVikApiV2;

import java.io.IOException;

public class GCMHelper {
    private final static String TAG = "GCMHelper";

    private final static String GCM_PREFS = "GCMPreferences";

    /**
     * register sends this value to GCM as the sender id.
     */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    DraraVikApiV2 draraVikApi;

    GoogleCloudMessaging gcm;

    public GCMHelper(Context context) {
        gcm = GoogleCloudMessaging.getInstance(context);
        draraVikApi = new DraraVikApiV2(context);
    }


    /**
     * Registers the application with GCM servers (blocking) and sends the
     * registration ID together with the masjid id to the DraraVik server.
     *
     * @param context Context to be used to send off the GCM registration.
     * @param masjidId DraraVik masjid_id of the masjid we expect push notifications on.
     * @return regId the GCM registration id, used to send individualized push notifications (null if error)
     */
    public String register(Context context, int masjidId) {
        String regId = null;
        try {
            String existingRegId = getRegistrationId(context);

            // If we have already gotten a valid regid and it hasn't expired
            // (we re-registered since the current app version)
            // don't bother doing it over again. Just re-use the reg ID we already have
            if (existingRegId != null && getRegistrationAppVersion(context) == DraraVik.getVersionCode(context)) {
                Log.i(TAG, "No need to get new regId from GCM, the one we have should be valid.");
                regId = existingRegId;
            } else {
                // Get a new registration id from GCM
                regId = gcm.register(GCM_SENDER_ID);
            }

            // The id is sent to the DraraVik server even when it was reused, so changing the
            // masjid re-links the same id.
            boolean isSavedToServer = draraVikApi.sendGCMRegistration(regId, masjidId);
            if (isSavedToServer) {
                // All is well, the regId and masjidId have been saved on our server
                // and the regId has been saved on GCM servers and we have a local copy.
            } else {
                // Got a registration id from GCM but we could not save the gcm_reg_id
                // and masjid.id pair on DraraVik servers
                throw new IOException("Got regId (" + regId + ") but sending to DraraVik server failed.");
            }
        } catch (IOException ex) {
            Log.e(TAG, "Error while registering with GCM:" + ex.getMessage());
            regId = null;
        }

        return regId;
    }

    /**
     * If the latest user-selected mosque is not yet registered for push notifications,
     * this method will take care of that.
     * @param context
     */
    public void updateGCMRegistration(final Context context) {
        // -1 means the user has not chosen a masjid.
        int masjidId = PrefHelper.getIqamahMasjidId(context);
        if (masjidId == -1) {
            Log.i(TAG, "Don't need to update registration, user has not set a masjid id.");
        }
        else {
            final int currentVersion = DraraVik.getVersionCode(context);
            // Check if the app version is still the same it was when we registered the regId with GCM servers,
            // and that the registration is for the chosen mosque, unless push is turned off
            if (getRegistrationAppVersion(context) == DraraVik.getVersionCode(context)
                    && (getRegisteredMosqueId(context) == masjidId || !PrefHelper.getMasjidPushNotificationsEnabled(context))) {
                Log.i(TAG, "Don't need to update registration, have already registered with app version code " + currentVersion);
            } else {
                Log.i(TAG, "Updating registration id...");
                String regId = register(
                        context,
                        masjidId);

                if (regId != null) {
                    // Registration succeeded:
                    Log.i(TAG, "Re-registration succeeded, new regId: " + regId);
                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regId);

                    // Store the versionCode that would be valid for this regId
                    storeRegistrationAppVersion(context, DraraVik.getVersionCode(context));

                    // Wrote that part to server, wrote to GCM, saved registration ID
                    // locally. Now to save masjid id locally and we should be all done
                    storeRegisteredMosqueId(context, masjidId);
                } else {
                    // Registration failed, we should try again next app start
                    // in the mean time, existing registration ID is probably still valid.
                    Log.e(TAG, "Re-registration failed.");
                }
            }

        }
    }

    /**
     * Update the server adding a regId-to-masjidId mapping so we can know which
     * regId to send push notifications to for a given masjid.
     *
     * @param masjidId
     * @param gcmRegId
     * @return true if Mapping was added successfully
     */
    public boolean updateDraraVikRegistration(int masjidId, String gcmRegId) {
        Log.i(TAG, "Updating draravik registration... masjid_id: " + masjidId + ", gcmRegId: " + gcmRegId);

        boolean success = draraVikApi.sendGCMRegistration(gcmRegId, masjidId);
        if (success) {
            Log.i(TAG, "DraraVik Registration updated successfully.");
        } else {
            Log.e(TAG, "DraraVik Registration update failed.");
        }

        return success;
    }

    /**
     * Remove a regId-to-masjidId mapping from the server.
     *
     * @param gcmRegId
     * @return true if Mapping was removed successfully.
     */
    public boolean unregisterDraraVik(String gcmRegId) {
        Log.i(TAG, "Removing draravik registration... gcmRegId: " + gcmRegId);

        boolean success = draraVikApi.sendGCMUnregistration(gcmRegId);
        if (success) {
            Log.i(TAG, "DraraVik Registration removed successfully.");
        } else {
            Log.e(TAG, "DraraVik Registration removal failed.");
        }

        return success;
    }


    public static void storeRegisteredMosqueId(Context context, int mosqueId) {
        // All GCM state lives in its own private preference file, separate from the other
        // preferences.
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.pref_gcm_mosque_id), mosqueId);
        // commit writes synchronously, so these helpers should not run on the UI thread.
        editor.commit();
    }

    public static int getRegisteredMosqueId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        // Returns -1 when no mosque has been stored, matching the "not set" value PrefHelper uses.
        return prefs.getInt(context.getString(R.string.pref_gcm_mosque_id), -1);
    }

    /**
     * Stores the registration ID in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.pref_gcm_registration_id), regId);
        editor.commit();
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     *
     * @return registration ID, or null if there is no existing
     * registration ID.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(context.getString(R.string.pref_gcm_registration_id), null);
        return registrationId;
    }

    /**
     * @param context        application's context.
     * @param appVersionCode app's version code
     */
    public static void storeRegistrationAppVersion(Context context, int appVersionCode) {
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(context.getString(R.string.pref_gcm_registration_app_version), appVersionCode);
        editor.commit();
    }

    /**
     * Gets versionCode of app when this GCM registration was done, if there is one.
     *
     * @return app version code, or 0 if there is no stored
     * version code.
     */
    public static int getRegistrationAppVersion(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
        // 0 as the default never equals a real version code, so an install that has never
        // registered always registers.
        int regAppVersion = prefs.getInt(context.getString(R.string.pref_gcm_registration_app_version), 0);
        return regAppVersion;
    }
}
