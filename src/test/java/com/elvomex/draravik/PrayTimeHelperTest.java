/*
 * Checks PrayTimeHelper's salah order and countdown on hand-made hours. It also checks that its
 * calculated timings match a PrayTime set up by hand from the stored preferences, and that it
 * falls back to the AngleBased high-latitude rule when a time cannot be computed. The Joda clock
 * is fixed in one test and reset after each test.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;

import android.content.Context;

import com.elvomex.draravik.PrayTime.SalahName;

import java.util.EnumMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrayTimeHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Epoch millis for the given hour and minute on one fixed day, in the default time zone.
     */
    private static long at(int hour, int minute) {
        return new DateTime(2026, 5, 1, hour, minute).getMillis();
    }

    @Test
    public void activeAndNextSalahSkipSunsetAndWrapAfterIsha() {
        Map<SalahName, Double> hours = new EnumMap<SalahName, Double>(SalahName.class);
        // Hours are indexed by SalahName ordinal, so the array needs one entry per constant, in
        // declaration order. The entries 18 and 18.05 sit close together so that 18:02 falls
        // between them.
        double[] values = {5.5, 7, 12.25, 15.5, 18, 18.05, 19.5};
        for (SalahName salah : SalahName.values()) hours.put(salah, values[salah.ordinal()]);

        assertEquals(SalahName.Dhuhr, PrayTimeHelper.getActiveSalah(at(13, 0), hours));
        // At 18:02, past the 18.0 entry but before 18.05, Asr is still active, so the 18.0 entry
        // does not start an active period of its own.
        assertEquals(SalahName.Asr, PrayTimeHelper.getActiveSalah(at(18, 2), hours));
        assertEquals(SalahName.Maghrib, PrayTimeHelper.getNextSalah(SalahName.Asr));
        assertEquals(SalahName.Asr, PrayTimeHelper.getPreviousSalah(SalahName.Maghrib));
        assertEquals(SalahName.Isha, PrayTimeHelper.getPreviousSalah(SalahName.Fajr));

        // Both before the 5.5 Fajr entry and after the 19.5 Isha entry, Isha is active, so the
        // active period wraps across midnight.
        assertEquals(SalahName.Isha, PrayTimeHelper.getActiveSalah(at(2, 0), hours));
        assertEquals(SalahName.Isha, PrayTimeHelper.getActiveSalah(at(22, 0), hours));
        assertEquals(SalahName.Fajr, PrayTimeHelper.getNextSalah(SalahName.Isha));
        // The period runs to the salah after the given one. From 22:00 to the next Fajr at 05:30
        // is 2 hours to midnight plus 5.5, which is 450 minutes; from 13:00 to Asr at 15:30 is 150
        // minutes.
        assertEquals(7 * 60 + 30, PrayTimeHelper.getPeriodUntilSalah(at(22, 0), hours, SalahName.Isha)
                .toStandardMinutes().getMinutes());
        assertEquals(2 * 60 + 30, PrayTimeHelper.getPeriodUntilSalah(at(13, 0), hours, SalahName.Dhuhr)
                .toStandardMinutes().getMinutes());
    }

    @Test
    public void calculatedTimingsFollowTheUserSettings() {
        PrefHelper.setLocation(context, 30.0444, 31.2357, "Cairo");
        PrefHelper.setCalcMethod(context, "Egypt");
        PrefHelper.setAsrJuristic(context, "Hanafi");
        PrefHelper.setSalahTimeFormat(context, "Time24");
        PrefHelper.setSalahMinuteAdjustment(context, SalahName.Fajr, 4);
        long now = at(9, 0);

        // The zone offset in millis divided by 3,600,000.0 gives hours, so 7,200,000 becomes 2.0.
        // tune takes one minute offset per salah, with Fajr's 4 first.
        PrayTime expected = new PrayTime(30.0444, 31.2357,
                new DateTime(now).getZone().getOffset(now) / 3600000.0);
        expected.setCalcMethod(PrayTime.CalcMethod.Egypt);
        expected.setAsrJuristic(PrayTime.AsrJuristic.Hanafi);
        expected.tune(new int[] {4, 0, 0, 0, 0, 0, 0});
        assertEquals(expected.getTimes(new DateTime(now)),
                PrayTimeHelper.getCalculatedTimings(context, now).getTimes(new DateTime(now)));
    }

    @Test
    public void uncomputableTimesSwitchTheHighLatitudeRuleToAngleBased() {
        // The fixed clock and this latitude, with no high-latitude rule, give a time the method
        // cannot compute. The helper must then store AngleBased, return a valid Isha and show the
        // adjusting toast.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 6, 21, 12, 0).getMillis());
        PrefHelper.setLocation(context, 51.5074, -0.1278, "London");
        PrefHelper.setCalcMethod(context, "MWL");
        PrefHelper.setHighLatitude(context, "None");

        PrayTime pt = PrayTimeHelper.getCalculatedTimings(context, DateTimeUtils.currentTimeMillis());
        assertEquals("AngleBased", PrefHelper.getHighLatitude(context));
        assertNotEquals(PrayTime.INVALID_TIME, pt.getTimes(new DateTime()).get(SalahName.Isha));
        assertEquals(context.getString(R.string.adjusting_calculations), ShadowToast.getTextOfLatestToast());
    }
}
