package com.elvomex.draravik;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.elvomex.draravik.PrayTime.AdjustHighLats;
import com.elvomex.draravik.PrayTime.AsrJuristic;
import com.elvomex.draravik.PrayTime.CalcMethod;
import com.elvomex.draravik.PrayTime.SalahName;
import com.elvomex.draravik.PrayTime.TimeFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

/**
 * Helper functions that operate using the PrayTime object
 */
public class PrayTimeHelper {
    private static final String TAG = "PrayTimeHelper";

    /**
     * Gets the salah that comes before the given one, skipping Sunset.
     * @param currentSalah The salah to base our search off of.
     * @return The SalahName preceding the given salah.
     */
    public static final SalahName getPreviousSalah(SalahName currentSalah) {
        // Adding values().length before the modulo keeps the index non-negative, so the first enum
        // constant wraps round to the last one instead of indexing -1.
        int newIndex = ((currentSalah.ordinal() - 1) + SalahName.values().length);
        newIndex = newIndex % SalahName.values().length;
        SalahName prevSalah = SalahName.values()[newIndex];

        // Sunset is not a salah. So get the salah that is its prev salah
        if (prevSalah == SalahName.Sunset) {
            // Asr is hard-coded as the salah before Sunset, so this depends on the SalahName
            // declaration order placing Asr directly before Sunset.
            prevSalah = SalahName.Asr;
        }

        return prevSalah;
    }

    /**
     * Gets the salah that comes after the given one, skipping Sunset.
     * @param currentSalah The salah to base our search off of.
     * @return The SalahName following the given salah.
     */
    public static final SalahName getNextSalah(SalahName currentSalah) {
        // The last enum constant wraps round to the first, so the salah after the final one is the
        // first of the next day.
        int newIndex = (currentSalah.ordinal() + 1) % SalahName.values().length;
        SalahName nextSalah = SalahName.values()[newIndex];

        // Sunset is not a salah. So get the next real salah
        if (nextSalah == SalahName.Sunset) {
            // Maghrib is the next real salah
            nextSalah = SalahName.Maghrib;
        }

        return nextSalah;
    }

    /**
     * Gets the rightfully active salah, i.e., the salah that was just started. If the current
     * time is after midnight, but before next day's Fajr, get the previous day's Isha.
     * @param timeMillis The current time to base our search off of.
     * @param salahHoursMap SalahName to the fractional hour of that salah today
     * @return The currently active SalahName
     */
    public static SalahName getActiveSalah(long timeMillis, Map<SalahName, Double> salahHoursMap) {
        // This uses the device's default zone, the same zone whose offset getCalculatedTimings
        // passes to PrayTime, so both hour values are on one clock.
        DateTime now = new DateTime(timeMillis);

        // Represents current time in fractional form e.g. 12:30p is 12.5
        double timeHours = (now.getHourOfDay() + (now.getMinuteOfHour() / 60.0));

        // Get the salah that started most recently before this current time
        Iterator<SalahName> it = salahHoursMap.keySet().iterator();
        // Isha is the default for when no salah has started yet today, for example at 02:00 before
        // Fajr, which gives the previous day's Isha.
        SalahName activeSalah = SalahName.Isha;

        // Set min distance to some high value to see where the active salah is
        double minTimeDistance = Double.MAX_VALUE;
        while (it.hasNext()) {
            SalahName key = it.next();
            // Ignore sunset
            if (key != SalahName.Sunset &&
                    (timeHours - salahHoursMap.get(key)) > 0 && (timeHours - salahHoursMap.get(key) < minTimeDistance)) {
                // The smallest positive gap wins. At 13.0 with Fajr 5.5 and Dhuhr 12.25, Dhuhr's
                // gap of 0.75 beats Fajr's gap of 7.5.
                minTimeDistance = timeHours - salahHoursMap.get(key);
                activeSalah = key;
            }
        }

        Log.i(TAG, "Time is " + timeHours + " and the active salah is " + activeSalah);
        return activeSalah;
    }

    /**
     * Calculates the Period object between current time and the salah after the given one. May
     * refer to today's times or tomorrow's depending on time.
     * @param timeMillis Current time in millis
     * @param salahMap The fractional hour of every single salah.
     * @param activeSalah The reference salah used to calculate how far countdown is.
     * @return The Period until the next salah
     */
    public static Period getPeriodUntilSalah(long timeMillis, Map<SalahName, Double> salahMap,
                                             SalahName activeSalah) {
        DateTime now = new DateTime(timeMillis);
        SalahName nextSalah = getNextSalah(activeSalah);

        double timeHours = (now.getHourOfDay() + (now.getMinuteOfHour() / 60.0));
        // This throws a NullPointerException if salahMap has no entry for nextSalah.
        double diffInHours = salahMap.get(nextSalah) - timeHours;

        // If the difference is negative, it means that the nextSalah is tomorrow.
        // So add 24 hours to the diff
        if (diffInHours < 0) {
            // Example: at 22.0 with Fajr at 5.5 the gap is -16.5, and adding 24 gives 7.5 hours
            // until tomorrow's Fajr. Tomorrow's time is assumed to equal today's.
            diffInHours += 24;
        }

        // Create the salah millis time based on time diff
        long salahTimeNow = (long)(timeMillis + (diffInHours * 60.0 * 60.0 * 1000.0));
        Period period = new Period(timeMillis, salahTimeNow);

        return period;
    }

    /**
     * A wrapper over the PrayTime API. Using the context and timeMillis, it retrieves necessary
     * info about user's prayer prefs and creates a prayTime object.
     * @return A PrayTime object properly calculated and tuned.
     */
    public static final PrayTime getCalculatedTimings(Context context, long timeMillis) {
        // Get location data
        int lat = PrefHelper.getUserLatitude(context);
        // Coordinates are stored as integer microdegrees and are divided by 1e6 below, so 51500000
        // becomes 51.5 degrees.
        int lon = PrefHelper.getUserLongitude(context);
        Log.i(TAG, "Got location " + lat + ", " + lon);

        // Get easily available user prefs
        TimeFormat userTimeFormat = PrayTime.TimeFormat.valueOf(PrefHelper.getSalahTimeFormat(context));
        // valueOf throws IllegalArgumentException if a stored preference string doesn't match an
        // enum constant name exactly.
        AsrJuristic userMadhhab = PrayTime.AsrJuristic.valueOf(PrefHelper.getAsrJuristic(context));
        CalcMethod userCalcMethod = PrayTime.CalcMethod.valueOf(PrefHelper.getCalcMethod(context));
        AdjustHighLats userAdjustHighLats = PrayTime.AdjustHighLats.valueOf(PrefHelper.getHighLatitude(context));

        // Get timezone id information
        int tzInMillis;
        try {
            DateTimeZone dtz = DateTimeZone.forTimeZone(TimeZone.getDefault());
            // The offset is taken at timeMillis rather than now, so a date chosen on the other
            // side of a daylight-saving change gets that date's offset.
            tzInMillis = dtz.getOffset(timeMillis);
        } catch (IllegalArgumentException e) {
            // Joda rejects non-IANA timezones, so fall back to the offset from the java API
            Log.e(TAG, "TimeZone.getDefault() is returning a non-IANA timezone");
            tzInMillis = TimeZone.getDefault().getOffset(timeMillis);
        }

        // Create the salah time calculator
        PrayTime pt = new PrayTime(lat * 1.0 / 1e6, lon * 1.0 / 1e6,
                (tzInMillis / (1000.0 * 60.0 * 60.0)));

        // Update calculator with user preferences
        pt.setLat(lat * 1.0 / 1e6);
        pt.setLng(lon * 1.0 / 1e6);

        pt.setTimeFormat(userTimeFormat);
        pt.setAsrJuristic(userMadhhab);
        pt.setCalcMethod(userCalcMethod);

        // Adjust for the high latitudes
        pt.setAdjustHighLats(userAdjustHighLats);

        // Set the custom params if necessary
        if (userCalcMethod == CalcMethod.Custom) {
            pt.setFajrAngle(PrefHelper.getCustomFajrAngle(context));
            pt.setDhuhrMinutes((int)PrefHelper.getCustomDhuhrMinutes(context));
            // A type of 0 selects an angle for Maghrib, and any other value selects a fixed number
            // of minutes.
            if (PrefHelper.getCustomMaghribType(context) == 0.0f) {
                pt.setMaghribAngle(PrefHelper.getCustomMaghribAngle(context));
            } else {
                pt.setMaghribMinutes(PrefHelper.getCustomMaghribMinutes(context));
            }
            if (PrefHelper.getCustomIshaType(context) == 0.0f) {
                pt.setIshaAngle(PrefHelper.getCustomIshaAngle(context));
            } else {
                pt.setIshaMinutes(PrefHelper.getCustomIshaMinutes(context));
            }
        }

        // User-end prayer adjustment
        pt.tune(PrefHelper.getSalahMinuteAdjustments(context));

        // This check runs after all settings are applied, so it sees the final times.
        reAdjustHighLatsIfNecessary(context, pt, timeMillis);
        return pt;
    }

    /**
     * If pt object is giving incorrect salah times, we reset the highLat method to AngleBased
     * and update SharedPrefs.
     *
     * @param pt The PrayTimes object that holds the incorrect prayTimes
     */
    private static void reAdjustHighLatsIfNecessary(Context context, PrayTime pt, long timeMillis) {
        // Re-adjust the highLatitude if there are salah times that are returned as -----
        // The check uses the requested date, so a bad result on another date is caught too.
        DateTime dateTime = new DateTime(timeMillis);
        Map<SalahName, String> hours = pt.getTimes(dateTime);

        boolean foundIncorrectTime = false;
        for (Map.Entry<SalahName, String> entry : hours.entrySet()) {
            // PrayTime returns INVALID_TIME for a time it cannot compute, which happens at high
            // latitudes when the sun never reaches the needed angle.
            if (entry.getValue().equals(PrayTime.INVALID_TIME)) {
                foundIncorrectTime = true;
            }
        }

        if (foundIncorrectTime) {
            pt.setAdjustHighLats(AdjustHighLats.AngleBased);
            // The fallback is saved to preferences, so the user's high-latitude choice is replaced
            // permanently, not only for this calculation.
            PrefHelper.setHighLatitude(context, AdjustHighLats.AngleBased.name());
            Toast.makeText(context, R.string.adjusting_calculations, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the SalahName (String values) that the PrayTime lib provides to the string resource
     * id. This is for user interaction purposes only.
     * @param salahName A String representation of SalahName enum.
     * @return The string resources id corresponding to the name
     */
    public static int getSalahNameFromResources(String salahName) {
        // Any string that matches no name falls back to the Fajr label.
        int nameResId = R.string.fajr;

        if (salahName.equals(SalahName.Fajr.name())) {
            nameResId = R.string.fajr;
        } else if (salahName.equals(SalahName.Sunrise.name())) {
            nameResId = R.string.sunrise;
        } else if (salahName.equals(SalahName.Dhuhr.name())) {
            nameResId = R.string.dhuhr;
        } else if (salahName.equals(SalahName.Asr.name())) {
            nameResId = R.string.asr;
        } else if (salahName.equals(SalahName.Maghrib.name())) {
            nameResId = R.string.maghrib;
        } else if (salahName.equals(SalahName.Sunset.name())) {
            nameResId = R.string.sunset;
        } else if (salahName.equals(SalahName.Isha.name())) {
            nameResId = R.string.isha;
        }

        return nameResId;
    }

    public static String getIslamicMonthName(int monthNumber) {
        // Numbers outside 1 to 12 give "---".
        String islamicMonth = "---";
        if (monthNumber == 1) {
            islamicMonth = "Muharram";
        } else if (monthNumber == 2) {
            islamicMonth = "Safar";
        } else if (monthNumber == 3) {
            islamicMonth = "Rabīʿ al-Awwal";
        } else if (monthNumber == 4) {
            islamicMonth = "Rabīʿ ath-Thānī";
        } else if (monthNumber == 5) {
            islamicMonth = "Jumādā al-Ūlā";
        } else if (monthNumber == 6) {
            islamicMonth = "Jumādā ath-Thāniya";
        } else if (monthNumber == 7) {
            islamicMonth = "Rajab";
        } else if (monthNumber == 8) {
            islamicMonth = "Shaʿbān";
        } else if (monthNumber == 9) {
            islamicMonth = "Ramadān";
        } else if (monthNumber == 10) {
            islamicMonth = "Shawwāl";
        } else if (monthNumber == 11) {
            islamicMonth = "Dhū al-Qaʿda";
        } else if (monthNumber == 12) {
            islamicMonth = "Dhū al-Hijja";
        }

        return islamicMonth;
    }
}
