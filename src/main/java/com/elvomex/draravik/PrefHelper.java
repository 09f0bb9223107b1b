/*
 * Stores and reads the app's user settings in the default SharedPreferences: location, time-zone
 * offset, prayer-time calculation options, per-salah adjustments, adhan and reminder choices,
 * notification options and a few display and masjid settings. Each setter opens an editor, writes
 * one key and calls commit(), which writes synchronously; its boolean result is ignored. Each
 * getter passes a fallback, so a missing key returns that default instead of failing. Most keys
 * come from string resources, but the per-salah keys are built from a SalahName plus a suffix. The
 * adhan and reminder getters move older per-salah boolean keys into the newer integer keys the
 * first time they find them set to true.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvomex.draravik.PrayTime.SalahName;

import org.joda.time.DateTime;

public class PrefHelper {
    final static String TAG = "PrefHelper";

    /**
     * Zero for both coordinates is also the "no location yet" marker that isLocationSet tests
     * against.
     */
    public final static int DEFAULT_LAT = 0;
    public final static int DEFAULT_LON = 0;
    public final static String DEFAULT_LOCATION_NAME = "Unknown";
    /**
     * The enum defaults are stored and returned by name(), so the getters below hand back strings
     * such as "ISNA", not enum values.
     */
    public final static PrayTime.AsrJuristic DEFAULT_ASR_JURISTIC = PrayTime.AsrJuristic.Shafii;
    public final static PrayTime.CalcMethod DEFAULT_CALC_METHOD = PrayTime.CalcMethod.ISNA;
    public final static PrayTime.AdjustHighLats DEFAULT_HIGH_LATS = PrayTime.AdjustHighLats.None;
    public final static PrayTime.TimeFormat DEFAULT_TIME_FORMAT = PrayTime.TimeFormat.Time12;

    /**
     * Reads back both stored coordinates and compares them with the zero defaults.
     */
    public static boolean isLocationSet(Context context)
    {
        int lat = getUserLatitude(context);
        int lon = getUserLongitude(context);

        // A location counts as set if either coordinate is non-zero, so a stored point at exactly
        // 0,0 reads the same as no location at all.
        return lat != DEFAULT_LAT || lon != DEFAULT_LON;
    }

    /**
     * Coordinates are kept as ints scaled by one million, which fits an int because ±180 degrees
     * becomes ±180,000,000. The name is written in the same commit as the coordinates.
     */
    public static void setLocation(Context context, int latitudeE6,
            int longitudeE6, String locationName) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(context.getString(R.string.pref_user_lat), latitudeE6);
        edit.putInt(context.getString(R.string.pref_user_lon), longitudeE6);
        edit.putString(context.getString(R.string.pref_user_location_name), locationName);
        edit.commit();
    }

    public static void setLocation(Context context, double latitude,
            double longitude, String locationName) {
        // The cast truncates toward zero. For example, 43.6532251 gives 43653225.1, stored as
        // 43653225, and a longitude of -79.38318 gives -79383180.
        setLocation(context, (int) (latitude * 1E6), (int) (longitude * 1E6),
                locationName);
    }

    public static void setLocation(Context context, UserLocation loc) {
        // Forwards the location's three fields to the setLocation overload that matches their
        // types.
        setLocation(context, loc.lat, loc.lon, loc.name);
    }

    /**
     * Returns the scaled value written by setLocation, or 0 when nothing has been stored.
     */
    public static int getUserLatitude(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getInt(context.getString(R.string.pref_user_lat), DEFAULT_LAT);
    }

    public static int getUserLongitude(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getInt(context.getString(R.string.pref_user_lon), DEFAULT_LON);
    }
    
    /**
     * Returns the stored offset in milliseconds, or the device's current offset when none has been
     * saved.
     */
    public static int getUserLastTimezoneOffset(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Joda gives the current zone's offset at this instant in milliseconds; for a zone three
        // hours ahead of UTC that is 10,800,000.
        int offsetDefault = DateTime.now().getZone().getOffset(System.currentTimeMillis());
        
        return settings.getInt(
            context.getString(R.string.pref_user_last_timezone_offset),
            offsetDefault);
    }
    
    /**
     * Expects the same millisecond unit that getUserLastTimezoneOffset returns.
     */
    public static void setUserLastTimezoneOffset(Context context, int millisOffset)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(context.getString(R.string.pref_user_last_timezone_offset), millisOffset);
        edit.commit();
    }

    public static String getUserLocationName(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(
                context.getString(R.string.pref_user_location_name),
                DEFAULT_LOCATION_NAME);
    }

    /**
     * With nothing stored this returns "Shafii", the default enum's name. Any other value is
     * whatever string a setter last wrote.
     */
    public static String getAsrJuristic(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(context.getString(R.string.pref_asr_juristic), DEFAULT_ASR_JURISTIC.name());
    }

    /**
     * Writes the string unchanged. No check ties it to a constant of PrayTime.AsrJuristic.
     */
    public static void setAsrJuristic(Context context, String asrJuristic) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(context.getString(R.string.pref_asr_juristic), asrJuristic);
        edit.commit();
    }

    /**
     * Falls back to DEFAULT_CALC_METHOD.name() when the key is absent.
     */
    public static String getCalcMethod(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(context.getString(R.string.pref_calc_method), DEFAULT_CALC_METHOD.name());
    }

    /**
     * Stores the method name as given, with no validation.
     */
    public static void setCalcMethod(Context context, String method) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(context.getString(R.string.pref_calc_method), method);
        edit.commit();
    }

    /**
     * Falls back to DEFAULT_HIGH_LATS.name() when the key is absent.
     */
    public static String getHighLatitude(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(context.getString(R.string.pref_high_lats), DEFAULT_HIGH_LATS.name());
    }

    public static void setHighLatitude(Context context, String highLats) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(context.getString(R.string.pref_high_lats), highLats);
        edit.commit();
    }

    /**
     * Falls back to DEFAULT_TIME_FORMAT.name() when the key is absent.
     */
    public static String getSalahTimeFormat(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        return sp.getString(
            context.getString(R.string.pref_time_format),
            DEFAULT_TIME_FORMAT.name());
    }
    
    public static void setSalahTimeFormat(Context context, String timeFormat) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(context.getString(R.string.pref_time_format), timeFormat);
        edit.commit();
    }

    /**
     * The stored value is a string, as the preferences screen's list writes it. Anything
     * unparseable falls back to 0 days.
     */
    public static int getHijriDateAdjust(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        // A missing key yields the string "0", which parses to 0.
        String val = sp.getString(context.getString(R.string.pref_hijri_date_adjust), "0");
        
        int intVal = 0;
        
        try
        {
            // For example, "-1" parses to -1 and "2" to 2, while "x" throws NumberFormatException.
            // The catch then leaves intVal at 0.
            intVal = Integer.parseInt(val);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // do nothing, use default 0
        }
        
        return intVal;
    }
    
    /**
     * Stores the days as a string so that getHijriDateAdjust's getString call can read it back; an
     * int here would not match that read.
     */
    public static void setHijriDateAdjust(Context context, int days) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(context.getString(R.string.pref_hijri_date_adjust), String.valueOf(days));
        edit.commit();
    }
    
    /**
     * Returns -1 when no masjid has been chosen.
     */
    public static int getIqamahMasjidId(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        int id = settings.getInt(context.getString(R.string.pref_iqamah_masjid_id), -1);
        
        return id;
    }
    
    /**
     * Assigns the masjid for which this device uses to display iqamah times.
     * @param context
     */
    public static void setIqamahMasjidId(Context context, int masjidId)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putInt(context.getString(R.string.pref_iqamah_masjid_id), masjidId);
        edit.commit();
    }
    
    /**
     * Push notifications for the masjid default to off.
     */
    public static boolean getMasjidPushNotificationsEnabled(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean enabled = settings.getBoolean(
            context.getString(R.string.pref_masjid_push_notifications_enabled),
            false);
        
        return enabled;
    }
    
    public static void setMasjidPushNotificationsEnabled(
        Context context,
        boolean enabled)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(
            context.getString(R.string.pref_masjid_push_notifications_enabled),
            enabled);
        edit.commit();
    }
    
    /**
     * The key is the SalahName's string form followed by "MinuteAdjustment", not a string
     * resource. A salah with no entry gets 0 minutes.
     */
    public static int getSalahMinuteAdjustment(Context context, SalahName salah)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        int minutes = settings.getInt(salah + "MinuteAdjustment", 0);
        
        return minutes;
    }
    
    public static void setSalahMinuteAdjustment(Context context, SalahName salah, int minuteAdjustment)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        // Writes and commits in one chained call on the same key the getter reads.
        edit.putInt(salah + "MinuteAdjustment", minuteAdjustment).commit();
    }
    
    /**
     * The array has seven entries in fixed order: index 0 is Fajr, 1 Sunrise, 2 Dhuhr, 3 Asr, 4
     * Sunset, 5 Maghrib and 6 Isha. Callers that index it depend on this order.
     */
    public static int[] getSalahMinuteAdjustments(Context context)
    {
        int fajr = PrefHelper.getSalahMinuteAdjustment(context, SalahName.Fajr);
        int sunrise = PrefHelper.getSalahMinuteAdjustment(context, SalahName.Sunrise);
        int dhuhr = PrefHelper.getSalahMinuteAdjustment(context, SalahName.Dhuhr);
        int asr = PrefHelper.getSalahMinuteAdjustment(context, SalahName.Asr);
        int sunset = PrefHelper.getSalahMinuteAdjustment(context, SalahName.Sunset);
        int maghrib = PrefHelper.getSalahMinuteAdjustment(context, SalahName.Maghrib);
        int isha = PrefHelper.getSalahMinuteAdjustment(context, SalahName.Isha);
        
        return new int[] { fajr, sunrise, dhuhr, asr, sunset, maghrib, isha };
    }

    /**
     * Falls back to "interstitial" when nothing is stored.
     */
    public static String getPreferredAdType(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        String type = settings.getString(
            context.getString(R.string.pref_preferred_ad_type),
            "interstitial");
        
        return type;
    }
    
    public static void setPreferredAdType(Context context, String type)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(context.getString(R.string.pref_preferred_ad_type), type);
        edit.commit();
    }
    
    /**
     * Returns null when no date has ever been stored, so callers must handle null.
     */
    public static String getMasjidDisabledAdsDate(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        String disabledDate = settings.getString(
            context.getString(R.string.pref_masjid_disabled_ads),
            null);
        
        return disabledDate;
    }
    
    public static void setMasjidDisabledAdsDate(Context context, String disabledDate)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(context.getString(R.string.pref_masjid_disabled_ads), disabledDate);
        edit.commit();
    }
    
    /**
     * The value is stored under a string-resource key; getSalahBoxPinned reads it back with a
     * default of false.
     */
    public static void setSalahBoxPinned(Context context, boolean pinned)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(context.getString(R.string.pref_salah_box_pinned), pinned);
        edit.commit();
    }
    
    public static boolean getSalahBoxPinned(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        boolean pinned = settings.getBoolean(
            context.getString(R.string.pref_salah_box_pinned),
            false);
        
        return pinned;
    }
    
    /**
     * Unlike most flags here, the LED option defaults to true.
     */
    public static boolean getNotificationLEDEnabled(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        return sp.getBoolean(context.getString(R.string.pref_notification_led_enabled), true);
    }
    
    public static void setNotificationLEDEnabled(Context context, boolean enabled)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(context.getString(R.string.pref_notification_led_enabled), enabled);
        edit.commit();
    }
    
    /**
     * Vibration also defaults to true when the key is absent.
     */
    public static boolean getNotificationVibrateEnabled(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        return sp.getBoolean(context.getString(R.string.pref_notification_vibrate_enabled), true);
    }
    
    public static void setNotificationVibrateEnabled(Context context, boolean enabled)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(context.getString(R.string.pref_notification_vibrate_enabled), enabled);
        edit.commit();
    }
    
    /**
     * Reads the older boolean form of the adhan or reminder setting. An absent key returns false.
     */
    public static boolean getLegacyNotificationPreference(Context context, SalahName salahName, boolean adhan)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        return sp.getBoolean(getLegacyNotificationPrefKey(salahName, adhan), false);
    }
    
    public static void setLegacyNotificationPreference(Context context, SalahName salahName, boolean adhan, boolean enable)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getLegacyNotificationPrefKey(salahName, adhan), enable);
        editor.commit();
    }
    
    /**
     * Checks only whether the key exists, whatever its value; the migration in the getters below
     * uses this alongside the value itself.
     */
    private static boolean hasLegacyNotificationPreference(Context context, SalahName salahName, boolean adhan)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        return sp.contains(getLegacyNotificationPrefKey(salahName, adhan));
    }
    
    /**
     * Builds the older key as the SalahName's string form plus "Adhan" or "Reminder"; a salah
     * whose string form is Fajr gives "FajrAdhan" or "FajrReminder".
     */
    private static String getLegacyNotificationPrefKey(SalahName salahName, boolean adhan)
    {
        String s = adhan ? "Adhan" : "Reminder";
        
        return salahName.toString() + s;
    }
    
    private static void removeLegacyNotificationPreference(Context context, SalahName salahName, boolean adhan)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(getLegacyNotificationPrefKey(salahName, adhan));
        editor.commit();
    }

    /**
     * Stores the chosen audio id under "<name>_adhan", with -1 meaning the adhan is off.
     */
    public static void setAdhanEnabled(Context context, SalahName salahName, boolean enabled, int audioId)
    {
        // Enabling needs a real id, because -1 is the stored "disabled" value and would otherwise
        // read back as off.
        if (enabled && audioId == -1) {
            throw new RuntimeException("You cannot enable an adhan with an invalid audioId.");
        }
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        
        // When disabling, the passed id is dropped and -1 is stored, so a caller can pass any id
        // with enabled false.
        audioId = enabled ? audioId : -1;
        
        editor.putInt(salahName.name() + "_adhan", audioId);
        editor.commit();
    }
    
    /**
     * Returns the stored audio id, or -1 when the adhan is off or was never set.
     */
    public static int getAdhanEnabled(Context context, SalahName salahName)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        int audioId = -1;

        // Migration runs only if the older key exists and is true. An older key holding false is
        // left in place, and the newer key is read instead.
        if (hasLegacyNotificationPreference(context, salahName, true)
                && getLegacyNotificationPreference(context, salahName, true)) {
            audioId = getLegacyNotificationSound(context);
            // The new key is written before the older one is removed, so if the removal fails the
            // older key stays and the migration runs again on the next read.
            setAdhanEnabled(context, salahName, true, audioId);
            removeLegacyNotificationPreference(context, salahName, true);
        } else {
            // For example, Fajr reads the int key "Fajr_adhan".
            audioId = sp.getInt(salahName.name() + "_adhan", -1);
        }
        
        return audioId;
    }
    
    /**
     * Stores minutes under "<name>_reminder"; -1 marks the reminder as off, so it cannot be the
     * value of an enabled reminder.
     */
    public static void setReminderMinutes(Context context, SalahName salahName, boolean enabled, int minutes)
    {
        if (enabled && minutes == -1) {
            throw new RuntimeException("You cannot enable a reminder with an invalid minutes value.");
        }
        
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        
        // Disabling always stores -1, whatever minutes were passed.
        minutes = enabled ? minutes : -1;
        
        editor.putInt(salahName.name() + "_reminder", minutes);
        editor.commit();
    }
    
    /**
     * Returns the reminder's minutes, or -1 when it is off or was never set.
     */
    public static int getReminderMinutes(Context context, SalahName salahName)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        int minutes = -1;
        
        // Same migration rule as getAdhanEnabled: the older key must exist and be true. It is then
        // rewritten as the new int key and removed.
        if (hasLegacyNotificationPreference(context, salahName, false)
                && getLegacyNotificationPreference(context, salahName, false)) {
            minutes = 30;  // legacy reminders are migrated as 30 minutes before the salah.
            setReminderMinutes(context, salahName, true, minutes);
            removeLegacyNotificationPreference(context, salahName, false);
        } else {
            // For example, Isha reads the int key "Isha_reminder".
            minutes = sp.getInt(salahName.name() + "_reminder", -1);
        }
        
        return minutes;
    }
    
    /**
     * Retrieves the resource sound id as set by the user.
     * This method accounts for a type change made to the underlying
     *  notification sound preference and also handles the default case.
     * @param context
     */
    public static int getLegacyNotificationSound(Context context)
    {
        // Returns the stored sound id, or 0 when the key is absent.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        // the preference may be stored as a long rather than an int.
        
        int soundId = 0;
        
        try
        {
            // getInt throws ClassCastException when the value under this key was written by
            // putLong.
            soundId = sp.getInt(context.getString(R.string.pref_notification_sound), 0);
        }
        catch (Exception e)
        {
            // the stored value is not an int; read it as a long and save it again
            
            long oldVal = sp.getLong(context.getString(R.string.pref_notification_sound), 0);
            
            // setLegacyNotificationSound writes the narrowed value back with putLong under the
            // same key.
            PrefHelper.setLegacyNotificationSound(context, (int)oldVal);
            
            // The long is narrowed to an int, matching the int that callers such as
            // getAdhanEnabled pass on as an audio id.
            soundId = (int)oldVal;
        }
        
        return soundId;
    }
    
    public static void setLegacyNotificationSound(Context context, int selectedItemId)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        // The int id is widened and stored as a long.
        edit.putLong(context.getString(R.string.pref_notification_sound), selectedItemId);
        edit.commit();
    }
    
    /**
     * Stores a plain flag under a string-resource key; getForceFajrAdhan defaults it to false.
     */
    public static void setForceFajrAdhan(Context context, boolean force)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(context.getString(R.string.pref_force_fajr_adhan), force);
        edit.commit();
    }
    
    public static boolean getForceFajrAdhan(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        return sp.getBoolean(context.getString(R.string.pref_force_fajr_adhan), false);
    }
    
    /**
     * Stored as an int; getNotificationVolume returns -1 when none has been saved.
     */
    public static void setNotificationVolume(Context context, int volume)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(context.getString(R.string.pref_notification_volume), volume);
        edit.commit();
    }
    
    /**
     * Maps a raw audio resource id to the string resource that names it. Any id other than the
     * four listed falls through to R.string.adhan.
     */
    public static int getAdhanName(int adhanResId)
    {
        return adhanResId == R.raw.egypt ? R.string.adhan_egypt :
            adhanResId == R.raw.makkah ? R.string.adhan_makkah :
            adhanResId == R.raw.medina ? R.string.adhan_medina :
            adhanResId == R.raw.mishary ? R.string.adhan_mishary :
            R.string.adhan;
    }
    
    public static int getNotificationVolume(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(context.getString(R.string.pref_notification_volume), -1);
    }
    
    public static void setCustomFajrAngle(Context context, float fajrAngleDegrees)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(context.getString(R.string.pref_custom_fajr_angle), fajrAngleDegrees);
        edit.commit();
    }
    
    /**
     * Defaults to 18 degrees when no custom Fajr angle is stored.
     */
    public static float getCustomFajrAngle(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getFloat(context.getString(R.string.pref_custom_fajr_angle), 18f);
    }
    
    public static void setCustomDhuhrMinutes(Context context, float minutes)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(context.getString(R.string.pref_custom_dhuhr_minutes), minutes);
        edit.commit();
    }
    
    /**
     * Defaults to 0 extra minutes for Dhuhr.
     */
    public static float getCustomDhuhrMinutes(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getFloat(context.getString(R.string.pref_custom_dhuhr_minutes), 0f);
    }
    
    /**
     * The type is stored as an int, but getCustomMaghribType returns it widened to a float.
     */
    public static void setCustomMaghribType(Context context, int angleOrMinutes)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(context.getString(R.string.pref_custom_maghrib_type), angleOrMinutes);
        edit.commit();
    }
    
    public static float getCustomMaghribType(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored this returns 1, which becomes 1.0f in the float return type.
        return sp.getInt(context.getString(R.string.pref_custom_maghrib_type), 1);
    }
    
    public static void setCustomMaghribMinutes(Context context, float minutes)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(context.getString(R.string.pref_custom_maghrib_minutes), minutes);
        edit.commit();
    }
    
    /**
     * Defaults to 0 minutes.
     */
    public static float getCustomMaghribMinutes(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getFloat(context.getString(R.string.pref_custom_maghrib_minutes), 0f);
    }
    
    public static void setCustomMaghribAngle(Context context, float angleDegrees)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(context.getString(R.string.pref_custom_maghrib_angle), angleDegrees);
        edit.commit();
    }
    
    /**
     * Defaults to 4.5 degrees.
     */
    public static float getCustomMaghribAngle(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getFloat(context.getString(R.string.pref_custom_maghrib_angle), 4.5f);
    }
    
    public static void setCustomIshaType(Context context, int angleOrMinutes)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(context.getString(R.string.pref_custom_isha_type), angleOrMinutes);
        edit.commit();
    }
    
    public static float getCustomIshaType(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Like the Maghrib type, the stored int defaults to 1 and comes back as 1.0f.
        return sp.getInt(context.getString(R.string.pref_custom_isha_type), 1);
    }
    
    public static void setCustomIshaMinutes(Context context, float minutes)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(context.getString(R.string.pref_custom_isha_minutes), minutes);
        edit.commit();
    }
    
    public static float getCustomIshaMinutes(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 90 minutes.
        return sp.getFloat(context.getString(R.string.pref_custom_isha_minutes), 90f);
    }
    
    public static void setCustomIshaAngle(Context context, float angleDegrees)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(context.getString(R.string.pref_custom_isha_angle), angleDegrees);
        edit.commit();
    }
    
    public static float getCustomIshaAngle(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to 18 degrees, the same as the custom Fajr angle.
        return sp.getFloat(context.getString(R.string.pref_custom_isha_angle), 18f);
    }
}
