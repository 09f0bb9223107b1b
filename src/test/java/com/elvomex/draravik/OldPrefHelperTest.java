/*
 * Checks that OldPrefHelper.transferIntValuesToString carries settings from the old storage into
 * the values PrefHelper reads. The old storage used separate preference files, with enums kept as
 * ordinals or as names. It also checks that the transfer runs only once.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;

import android.content.Context;

import com.elvomex.draravik.PrayTime.SalahName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OldPrefHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oldSettingsMoveToTheDefaultPreferencesOnce() {
        // Settings as the old version stored them: separate files, enums as ordinals.
        OldPrefHelper.setLocation(context, 24.8607, 67.0011, "Karachi");
        // Each enum is written as its ordinal; the transfer must map the ordinal back to the
        // constant's name.
        context.getSharedPreferences(OldPrefHelper.PREF_FILE_SALAH_CALC, Context.MODE_PRIVATE).edit()
                .putInt(OldPrefHelper.PREF_MADHHAB, PrayTime.AsrJuristic.Hanafi.ordinal())
                .putInt(OldPrefHelper.PREF_METHOD, PrayTime.CalcMethod.Karachi.ordinal())
                .putInt(OldPrefHelper.PREF_ADJUST_HIGH_LATS, PrayTime.AdjustHighLats.OneSeventh.ordinal())
                .putInt(OldPrefHelper.PREF_TIME_FORMAT, PrayTime.TimeFormat.Time24.ordinal()).commit();
        // Fajr gets both flags and Isha only the second. Together with the stored medina sound,
        // these must become Fajr's adhan sound and a 30-minute Isha reminder, while Dhuhr, never
        // set, reads -1.
        OldPrefHelper.setNotificationPreference(context, SalahName.Fajr, true, true);
        OldPrefHelper.setNotificationPreference(context, SalahName.Isha, false, true);
        OldPrefHelper.setNotificationSound(context, R.raw.medina);

        OldPrefHelper.transferIntValuesToString(context);

        assertEquals("Karachi", PrefHelper.getUserLocationName(context));
        // Latitude is kept in millionths of a degree: 24.8607 becomes 24860700.
        assertEquals(24860700, PrefHelper.getUserLatitude(context));
        assertEquals("Hanafi", PrefHelper.getAsrJuristic(context));
        assertEquals("Karachi", PrefHelper.getCalcMethod(context));
        assertEquals("OneSeventh", PrefHelper.getHighLatitude(context));
        assertEquals("Time24", PrefHelper.getSalahTimeFormat(context));
        // The old per-salah flags become the current adhan sound and reminder minutes.
        assertEquals(R.raw.medina, PrefHelper.getAdhanEnabled(context, SalahName.Fajr));
        assertEquals(-1, PrefHelper.getAdhanEnabled(context, SalahName.Dhuhr));
        assertEquals(30, PrefHelper.getReminderMinutes(context, SalahName.Isha));

        // Once transferred, later changes to the old files are not copied again.
        OldPrefHelper.setLocation(context, 1.0, 2.0, "Elsewhere");
        // This second call must leave the already transferred location in place.
        OldPrefHelper.transferIntValuesToString(context);
        assertEquals("Karachi", PrefHelper.getUserLocationName(context));
    }

    @Test
    public void aMethodAndHighLatitudeStoredAsNamesAreCarriedOver() {
        // Here the method and the high-latitude rule are stored through setters that take names
        // rather than ordinals, and the transfer copies them unchanged.
        OldPrefHelper.setLocation(context, 24.8607, 67.0011, "Karachi");
        OldPrefHelper.setCalcMethod(context, "Makkah");
        OldPrefHelper.setHighLatitude(context, "MidNight");

        OldPrefHelper.transferIntValuesToString(context);

        assertEquals("Makkah", PrefHelper.getCalcMethod(context));
        assertEquals("MidNight", PrefHelper.getHighLatitude(context));
    }
}
