/*
 * Reads and writes user settings kept in four named SharedPreferences files: location,
 * calculation, iqamah and notifications. Every setter saves with a synchronous commit. Getters
 * fall back to fixed defaults or to PrefHelper defaults when a key is absent.
 * transferIntValuesToString copies these values once into the default SharedPreferences under keys
 * taken from string resources. During that copy it turns stored enum ordinals into enum names and
 * copies the per-salah notification flags. A "transferred" key marks the copy as done.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class OldPrefHelper {

    private static final String TAG = "DraraVik OldPrefHelper";
    /**
     * These strings are the file names passed to getSharedPreferences. Renaming one makes existing
     * data unreachable.
     */
    public static final String PREF_FILE_USER_LOCATION = "User Location";
    public static final String PREF_FILE_SALAH_CALC = "Calculation Preferences";
    public static final String PREF_FILE_IQAMAH = "Iqamah";
    public static final String PREF_FILE_USER_NOTIFICATIONS =
            "User Notifications";
    /**
     * These keys match data already saved on devices, so their text must stay the same for old
     * values to be found.
     */
    public static final String PREF_USER_LAT = "User Latitude";
    public static final String PREF_USER_LON = "User Longitude";
    public static final String PREF_USER_LOCATION_NAME =
            "User Location Name";
    public static final String PREF_TIME_FORMAT = "Time Format";
    public static final String PREF_MADHHAB = "Madhhab";
    public static final String PREF_METHOD = "Method";
    public static final String PREF_ADJUST_HIGH_LATS = "Adjust High Lats";
    public static final String PREF_MASJID_ID = "Masjid Id";
    public static final String PREF_NOTIFICATION_SOUND =
            "Notification Sound";

    // Coordinates are stored as microdegrees.
    public static void setLocation(Context ctxt, int lat, int lng, String location) {
        // Latitude, longitude and name are written in a single commit, so readers see all three
        // updated together.
        SharedPreferences settings = ctxt
                .getSharedPreferences(PREF_FILE_USER_LOCATION,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt(PREF_USER_LAT, lat);
        ed.putInt(PREF_USER_LON, lng);
        ed.putString(PREF_USER_LOCATION_NAME, location);
        ed.commit();
    }

    public static void setLocation(Context ctxt, double lat, double lng, String location) {
        // Degrees are scaled and truncated toward zero. For example, 51.5 becomes 51500000.
        setLocation(ctxt, (int) (lat * 1E6), (int) (lng * 1E6), location);
    }

    public static int getUserLatitude(Context ctxt) {
        SharedPreferences settings = ctxt
                .getSharedPreferences(PREF_FILE_USER_LOCATION,
                        Context.MODE_PRIVATE);
        // If no location is stored, this returns 0, and so does the longitude getter.
        return settings.getInt(PREF_USER_LAT, 0);
    }

    public static int getUserLongitude(Context ctxt) {
        SharedPreferences settings = ctxt
                .getSharedPreferences(PREF_FILE_USER_LOCATION,
                        Context.MODE_PRIVATE);
        return settings.getInt(PREF_USER_LON, 0);
    }

    public static String getUserLocationName(Context ctxt) {
        SharedPreferences settings = ctxt
                .getSharedPreferences(PREF_FILE_USER_LOCATION,
                        Context.MODE_PRIVATE);
        return settings.getString(PREF_USER_LOCATION_NAME, "Unknown");
    }

    public static int getMadhhab(Context ctxt) {
        SharedPreferences settings = ctxt
                .getSharedPreferences(PREF_FILE_SALAH_CALC,
                        Context.MODE_PRIVATE);
        // Returns the ordinal of PrefHelper.DEFAULT_ASR_JURISTIC when nothing is stored.
        return settings.getInt(PREF_MADHHAB, PrefHelper.DEFAULT_ASR_JURISTIC.ordinal());
    }

    public static void setMadhhab(Context ctxt, int m) {
        SharedPreferences settings = ctxt
                .getSharedPreferences(PREF_FILE_SALAH_CALC,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt(PREF_MADHHAB, m);
        ed.commit();
    }

    /**
     * The method is stored as a String. Calling getInt on this key would then throw
     * ClassCastException, which is why the transfer reads it through getAll.
     */
    public static void setCalcMethod(Context c, String method) {
        SharedPreferences settings = c
                .getSharedPreferences(PREF_FILE_SALAH_CALC,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putString(PREF_METHOD, method);
        ed.commit();
    }

    public static void setHighLatitude(Context c, String highLatitudeSetting) {
        SharedPreferences settings = c
                .getSharedPreferences(PREF_FILE_SALAH_CALC,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putString(PREF_ADJUST_HIGH_LATS, highLatitudeSetting);
        ed.commit();
    }

    public static int getIqamahMasjidId(Context c) {
        SharedPreferences settings = c
                .getSharedPreferences(PREF_FILE_IQAMAH,
                        Context.MODE_PRIVATE);
        // Returns -1 when no masjid has been chosen.
        int id = settings.getInt(PREF_MASJID_ID, -1);
        return id;
    }

    public static void setIqamahMasjidId(Context c, int id) {
        SharedPreferences settings = c
                .getSharedPreferences(PREF_FILE_IQAMAH,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt(PREF_MASJID_ID, id);
        ed.commit();
    }

    public static boolean getNotificationPreference(Context c,
                                                    PrayTime.SalahName salahName,
                                                    boolean adhan) {

        SharedPreferences sp = c
                .getSharedPreferences(PREF_FILE_USER_NOTIFICATIONS,
                        Context.MODE_PRIVATE);
        String type;
        if(adhan) {
            type = "Adhan";
        } else {
            type = "Reminder";
        }

        // The key is the salah's toString() followed by "Adhan" or "Reminder", and it defaults to
        // false. The transfer reuses the same key pattern in the default preferences.
        return sp.getBoolean(salahName.toString() + type, false);
    }

    public static void setNotificationPreference(Context c,
                                                 PrayTime.SalahName salahName, boolean adhan,
                                                 boolean enable) {
        SharedPreferences sp = c
                .getSharedPreferences(PREF_FILE_USER_NOTIFICATIONS,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        String type;
        if(adhan) {
            type = "Adhan";
        } else {
            type = "Reminder";
        }

        editor.putBoolean(salahName.toString() + type, enable);
        editor.commit();
    }

    public static long getNotificationSound(Context c) {
        SharedPreferences sp = c
                .getSharedPreferences(PREF_FILE_USER_NOTIFICATIONS,
                        Context.MODE_PRIVATE);
        // Returns 0 when no sound has been chosen.
        return sp.getLong(PREF_NOTIFICATION_SOUND, 0L);
    }

    public static void setNotificationSound(Context c, long soundId) {
        SharedPreferences sp = c
                .getSharedPreferences(PREF_FILE_USER_NOTIFICATIONS,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(PREF_NOTIFICATION_SOUND, soundId);
        editor.commit();
    }

    public static int getSalahTimeFormat(Context c) {

        SharedPreferences sp = c
                .getSharedPreferences(PREF_FILE_SALAH_CALC,
                        Context.MODE_PRIVATE);
        // Defaults to the ordinal of the default format.
        return sp.getInt(PREF_TIME_FORMAT, PrefHelper.DEFAULT_TIME_FORMAT.ordinal());
    }

    /**
     * Only the presence of this key is checked, never its value.
     */
    private static final String KEY_TRANSFERRED = "transferred";
    public static void transferIntValuesToString(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Once the marker exists, every later call only logs a message, so the copy runs at most
        // once per install after it succeeds.
        if(defaultSharedPreferences.contains(KEY_TRANSFERRED)) {
            Log.i(TAG, "Preferences already transferred");
        } else {
            SharedPreferences.Editor defaultEditor = defaultSharedPreferences.edit();
            // Do the transfer.

            SharedPreferences sp = context
                    .getSharedPreferences(PREF_FILE_USER_LOCATION,
                            Context.MODE_PRIVATE);
            // A stored latitude of -1 is read as "no old data." In that case only the marker is
            // written and nothing is copied.
            int latitude = sp.getInt(PREF_USER_LAT, -1);

            if(latitude == -1) {
                Log.i(TAG, "First time ever running, so no prefs need to be transferred.");
                defaultEditor.putBoolean(KEY_TRANSFERRED, true);
                defaultEditor.commit();
            } else {
                int longitude = sp.getInt(PREF_USER_LON, 0);
                String locationName = sp.getString(PREF_USER_LOCATION_NAME, "Unknown");
                // The new keys come from string resources, so these resource values must match
                // what the rest of the app reads from the default preferences.
                defaultEditor.putInt(context.getString(R.string.pref_user_lat), latitude);
                defaultEditor.putInt(context.getString(R.string.pref_user_lon), longitude);
                defaultEditor.putString(context.getString(R.string.pref_user_location_name), locationName);
                defaultEditor.commit();

                SharedPreferences salahSp = context
                        .getSharedPreferences(OldPrefHelper.PREF_FILE_SALAH_CALC,
                                Context.MODE_PRIVATE);
                // Old values are enum ordinals. They are written back as enum names, and a missing
                // value becomes ordinal 0. setCalcMethod and setHighLatitude store names, which are
                // carried over as they are.
                Map<String, ?> stored = salahSp.getAll();
                Object storedMethod = stored.get(PREF_METHOD);
                Object storedHighLats = stored.get(PREF_ADJUST_HIGH_LATS);
                // Madhhab and time format are read with getInt because the setters shown here
                // store them as ints. A missing value gives 0, the first enum constant.
                int asrJuristic = salahSp.getInt(PREF_MADHHAB, 0);
                int calcMethod = storedMethod instanceof Integer ? (Integer) storedMethod : 0;
                int adjustHighLats = storedHighLats instanceof Integer ? (Integer) storedHighLats : 0;
                int timeFormat = salahSp.getInt(PREF_TIME_FORMAT, 0);

                // An out-of-range ordinal makes values()[i] throw ArrayIndexOutOfBoundsException,
                // which is an IndexOutOfBoundsException and is caught here. Puts made before the
                // failing one stay in the editor and are committed next, and later ones are
                // skipped. For example, a bad time-format ordinal still lets the Asr, method and
                // high-latitude values through.
                try {
                    defaultEditor.putString(context.getString(R.string.pref_asr_juristic),
                            PrayTime.AsrJuristic.values()[asrJuristic].name());
                    defaultEditor.putString(context.getString(R.string.pref_calc_method),
                            storedMethod instanceof String ? (String) storedMethod
                                    : PrayTime.CalcMethod.values()[calcMethod].name());
                    defaultEditor.putString(context.getString(R.string.pref_high_lats),
                            storedHighLats instanceof String ? (String) storedHighLats
                                    : PrayTime.AdjustHighLats.values()[adjustHighLats].name());
                    defaultEditor.putString(context.getString(R.string.pref_time_format),
                            PrayTime.TimeFormat.values()[timeFormat].name());
                } catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                defaultEditor.commit();

                SharedPreferences notSp = context
                        .getSharedPreferences(PREF_FILE_USER_NOTIFICATIONS,
                                Context.MODE_PRIVATE);
                // The sound id is carried over as a long, with 0 when none was stored.
                long notificationSound = notSp.getLong(PREF_NOTIFICATION_SOUND, 0);
                defaultEditor.putLong(context.getString(R.string.pref_notification_sound),
                        notificationSound);

                // Copies the adhan and reminder flags for each notifiable salah, with absent flags
                // copied as false.
                for(int i = 0; i < SetNotifications.NOTIFIABLE_SALAHS.length; i++) {
                    PrayTime.SalahName salah = SetNotifications.NOTIFIABLE_SALAHS[i];

                    boolean adhan = OldPrefHelper.getNotificationPreference(context, salah, true);
                    boolean reminder = OldPrefHelper.getNotificationPreference(context, salah, false);

                    defaultEditor.putBoolean(salah.toString() + "Adhan", adhan);
                    defaultEditor.putBoolean(salah.toString() + "Reminder", reminder);
                    // Committing inside the loop saves each salah's pair before the next one is
                    // read.
                    defaultEditor.commit();
                }
                defaultEditor.commit();

                // The marker is written last, so if anything above throws first, the whole copy
                // runs again on the next call.
                defaultEditor.putBoolean(KEY_TRANSFERRED, true);
                defaultEditor.commit();
            }

        }
    }
}
