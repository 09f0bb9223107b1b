/*
 * Checks PrayTime against sun positions computed here from NOAA's solar calculator equations.
 * noaaSun turns a date and UTC hour into declination and equation of time, and noaaRiseNoonSet and
 * noaaElevation build on it. Each test compares getHours results either with those NOAA values or
 * with arithmetic on other hours that PrayTime returned. Within a test one PrayTime is reused, and
 * its setters change every later getHours or getTimes call, so the order of the steps matters.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;

import com.elvomex.draravik.PrayTime.AdjustHighLats;
import com.elvomex.draravik.PrayTime.AsrJuristic;
import com.elvomex.draravik.PrayTime.CalcMethod;
import com.elvomex.draravik.PrayTime.SalahName;
import com.elvomex.draravik.PrayTime.TimeFormat;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class PrayTimeTest {

    /** Sun position by NOAA's solar calculator equations: {declination, equation of time in minutes}. */
    private static double[] noaaSun(DateTime day, double utcHours) {
        // Julian day: whole days since the Unix epoch at UTC midnight, plus 2440587.5 (the Julian
        // day of that epoch), plus the day fraction; utcHours 10 adds 0.4167.
        double jd = day.toLocalDate().toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 86400000.0
                + 2440587.5 + utcHours / 24;
        // Julian centuries since J2000.0 (Julian day 2451545), the time variable of every series
        // below.
        double t = (jd - 2451545) / 36525;
        // Only the mean longitude is reduced modulo 360, because the sin and cos helpers accept
        // any angle.
        double l0 = (280.46646 + t * (36000.76983 + t * 0.0003032)) % 360;
        double m = 357.52911 + t * (35999.05029 - 0.0001537 * t);
        double e = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
        // Equation of center, the correction from mean to true longitude built from sines of the
        // mean anomaly.
        double c = sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t)) + sin(2 * m) * (0.019993 - 0.000101 * t)
                + sin(3 * m) * 0.000289;
        double omega = 125.04 - 1934.136 * t;
        // Apparent longitude, which applies nutation and aberration through omega.
        double lambda = l0 + c - 0.00569 - 0.00478 * sin(omega);
        // Obliquity in degrees: 23°26'21.448" with its secular drift, plus a nutation term.
        double eps = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60
                + 0.00256 * cos(omega);
        double decl = Math.toDegrees(Math.asin(sin(eps) * sin(lambda)));
        double y = Math.pow(Math.tan(Math.toRadians(eps / 2)), 2);
        // The equation of time comes out in radians; converting to degrees and multiplying by 4
        // gives minutes, because the Earth turns one degree every 4 minutes.
        double eqTime = 4 * Math.toDegrees(y * sin(2 * l0) - 2 * e * sin(m) + 4 * e * y * sin(m) * cos(2 * l0)
                - 0.5 * y * y * sin(4 * l0) - 1.25 * e * e * sin(2 * m));
        return new double[] {decl, eqTime};
    }

    /** NOAA's {sunrise, solar noon, sunset} in local hours. */
    private static double[] noaaRiseNoonSet(DateTime day, double lat, double lng, double tz) {
        // The sun is evaluated at local noon: UTC hour 12 - tz, for example 10 for Cairo at tz 2.
        double[] sun = noaaSun(day, 12 - tz);
        // Solar noon in minutes is 720, minus 4 per degree of east longitude, minus the equation
        // of time, plus the zone offset. For Cairo this is 720 - 124.94 + 120 = 715.06 minus the
        // equation of time, then divided by 60 to give hours.
        double noon = (720 - 4 * lng - sun[1] + tz * 60) / 60;
        // A zenith of 90.833 degrees allows for refraction and the sun's radius. acos yields NaN
        // when the sun never reaches that altitude that day.
        double ha = Math.toDegrees(Math.acos(cos(90.833) / (cos(lat) * cos(sun[0])) - tan(lat) * tan(sun[0])));
        // Each degree of hour angle is 4 minutes, so sunrise and sunset lie ha*4/60 hours either
        // side of noon.
        return new double[] {noon - ha * 4 / 60, noon, noon + ha * 4 / 60};
    }

    /** The sun's elevation in degrees at a local time, by NOAA's equations. */
    private static double noaaElevation(DateTime day, double localHours, double lat, double lng, double tz) {
        double[] sun = noaaSun(day, localHours - tz);
        // True solar time in minutes: local clock time corrected by the equation of time and by
        // longitude against the zone meridian.
        double trueSolarMinutes = localHours * 60 + sun[1] + 4 * lng - 60 * tz;
        // The hour angle is zero at true solar noon (720 minutes) and grows by one degree every 4
        // minutes.
        double hourAngle = trueSolarMinutes / 4 - 180;
        double zenith = Math.toDegrees(Math.acos(sin(lat) * sin(sun[0]) + cos(lat) * cos(sun[0]) * cos(hourAngle)));
        return 90 - zenith;
    }

    /**
     * Trig helpers take degrees, matching the NOAA formulas.
     */
    private static double sin(double d) { return Math.sin(Math.toRadians(d)); }
    private static double cos(double d) { return Math.cos(Math.toRadians(d)); }
    private static double tan(double d) { return Math.tan(Math.toRadians(d)); }

    /**
     * Both values are scaled to minutes, so the tolerance is in minutes.
     */
    private static void assertMinutes(double expectedHours, double actualHours, double minutes) {
        assertEquals(expectedHours * 60, actualHours * 60, minutes);
    }

    private void checkPlace(double lat, double lng, double tz, DateTime day, CalcMethod method, double fajr, double isha) {
        PrayTime pt = new PrayTime(lat, lng, tz);
        pt.setCalcMethod(method);
        Map<SalahName, Double> hours = pt.getHours(day);
        double[] noaa = noaaRiseNoonSet(day, lat, lng, tz);
        assertMinutes(noaa[0], hours.get(SalahName.Sunrise), 1.5);
        assertMinutes(noaa[1], hours.get(SalahName.Dhuhr), 1.5);
        assertMinutes(noaa[2], hours.get(SalahName.Sunset), 1.5);
        // Under these methods Maghrib falls exactly at sunset, with no added minutes.
        assertEquals(hours.get(SalahName.Sunset), hours.get(SalahName.Maghrib), 1e-9);
        // Fajr and Isha are the moments the sun stands at minus the method's twilight angle; the
        // tolerance is 0.3 degree of elevation.
        assertEquals(-fajr, noaaElevation(day, hours.get(SalahName.Fajr), lat, lng, tz), 0.3);
        assertEquals(-isha, noaaElevation(day, hours.get(SalahName.Isha), lat, lng, tz), 0.3);
    }

    @Test
    public void sunriseNoonSunsetAndTwilightAnglesAgreeWithNoaa() {
        // The last two arguments are the Fajr and Isha angles the test expects each method to use.
        checkPlace(30.0444, 31.2357, 2, new DateTime(2026, 3, 20, 12, 0), CalcMethod.Egypt, 19.5, 17.5);
        checkPlace(40.7128, -74.0060, -5, new DateTime(2026, 1, 15, 12, 0), CalcMethod.ISNA, 15, 15);
        checkPlace(-33.8688, 151.2093, 11, new DateTime(2026, 12, 1, 12, 0), CalcMethod.MWL, 18, 17);
    }

    @Test
    public void asrFollowsTheShadowRuleOfEachJuristic() {
        double lat = 21.4225, lng = 39.8262, tz = 3;
        DateTime day = new DateTime(2026, 8, 10, 12, 0);
        PrayTime pt = new PrayTime(lat, lng, tz);
        // The Asr read before setAsrJuristic is checked against the one-shadow rule, and the
        // Hanafi Asr against the two-shadow rule.
        double noonElevation = noaaElevation(day, pt.getHours(day).get(SalahName.Dhuhr), lat, lng, tz);
        double shafii = pt.getHours(day).get(SalahName.Asr);
        pt.setAsrJuristic(AsrJuristic.Hanafi);
        double hanafi = pt.getHours(day).get(SalahName.Asr);
        assertTrue(hanafi > shafii + 0.5);
        // A unit stick's noon shadow is cot(elevation). Asr is when the shadow reaches noon shadow
        // + k, so elevation = atan(1/(k + noonShadow)). At an 80 degree noon, the shadow is 0.176
        // and the k=1 elevation is about 40.4 degrees.
        double noonShadow = 1 / tan(noonElevation);
        assertEquals(Math.toDegrees(Math.atan(1 / (1 + noonShadow))), noaaElevation(day, shafii, lat, lng, tz), 0.3);
        assertEquals(Math.toDegrees(Math.atan(1 / (2 + noonShadow))), noaaElevation(day, hanafi, lat, lng, tz), 0.3);
    }

    @Test
    public void highLatitudeSummerIshaNeedsAnAdjustment() {
        PrayTime pt = new PrayTime(51.5074, -0.1278, 1);
        pt.setCalcMethod(CalcMethod.MWL);
        DateTime day = new DateTime(2026, 6, 21, 12, 0);
        // On this London midsummer day the sun never sinks the 17 degrees MWL uses for Isha, so
        // getTimes gives INVALID_TIME and getHours gives NaN.
        assertEquals(PrayTime.INVALID_TIME, pt.getTimes(day).get(SalahName.Isha));
        assertTrue(Double.isNaN(pt.getHours(day).get(SalahName.Isha)));

        pt.setAdjustHighLats(AdjustHighLats.AngleBased);
        Map<SalahName, Double> hours = pt.getHours(day);
        // Night runs from sunset to the next sunrise; sunset 21.3 and sunrise 4.7 give 24 + 4.7 -
        // 21.3 = 7.4 hours.
        double night = 24 + hours.get(SalahName.Sunrise) - hours.get(SalahName.Sunset);
        // AngleBased puts Isha at angle/60 of the night after sunset (17/60), and Fajr at 18/60 of
        // the night before sunrise.
        assertMinutes(hours.get(SalahName.Sunset) + night * 17 / 60, hours.get(SalahName.Isha), 0.01);
        assertMinutes(hours.get(SalahName.Sunrise) - night * 18 / 60, hours.get(SalahName.Fajr), 0.01);

        pt.setAdjustHighLats(AdjustHighLats.OneSeventh);
        // OneSeventh puts Isha one seventh of the night after sunset.
        assertMinutes(pt.getHours(day).get(SalahName.Sunset) + night / 7, pt.getHours(day).get(SalahName.Isha), 0.01);
    }

    @Test
    public void minuteRulesCustomValuesAndTuning() {
        DateTime day = new DateTime(2026, 4, 2, 12, 0);
        PrayTime pt = new PrayTime(21.4225, 39.8262, 3);
        pt.setCalcMethod(CalcMethod.Makkah);
        Map<SalahName, Double> base = pt.getHours(day);
        // Makkah's Isha is a fixed 90 minutes after Maghrib, which is 1.5 hours.
        assertMinutes(base.get(SalahName.Maghrib) + 1.5, base.get(SalahName.Isha), 0.01);

        pt.setFajrAngle(15f);
        pt.setDhuhrMinutes(3);
        pt.setMaghribMinutes(2f);
        pt.setIshaAngle(17f);
        Map<SalahName, Double> custom = pt.getHours(day);
        // A 15 degree Fajr angle is shallower than Makkah's, so Fajr comes more than 12 minutes
        // later.
        assertTrue(custom.get(SalahName.Fajr) > base.get(SalahName.Fajr) + 0.2);
        assertMinutes(base.get(SalahName.Dhuhr) + 3 / 60.0, custom.get(SalahName.Dhuhr), 0.01);
        assertMinutes(base.get(SalahName.Sunset) + 2 / 60.0, custom.get(SalahName.Maghrib), 0.01);
        // Replacing the 90-minute rule with a 17 degree angle moves Isha earlier on this date.
        assertTrue(custom.get(SalahName.Isha) < base.get(SalahName.Isha));

        // Tune values are minutes, per the asserts: index 0 moves Fajr, index 6 moves Isha, and
        // zeros leave the other times, Asr included, unchanged.
        pt.tune(new int[] {5, 0, 0, 0, 0, 0, -10});
        Map<SalahName, Double> tuned = pt.getHours(day);
        assertMinutes(custom.get(SalahName.Fajr) + 5 / 60.0, tuned.get(SalahName.Fajr), 0.01);
        assertMinutes(custom.get(SalahName.Isha) - 10 / 60.0, tuned.get(SalahName.Isha), 0.01);
        assertEquals(custom.get(SalahName.Asr), tuned.get(SalahName.Asr), 1e-9);
    }

    @Test
    public void formatsTwelveAndTwentyFourHours() {
        DateTime day = new DateTime(2026, 1, 15, 12, 0);
        PrayTime pt = new PrayTime(40.7128, -74.0060, -5);
        pt.setCalcMethod(CalcMethod.ISNA);
        double isha = pt.getHours(day).get(SalahName.Isha);
        // The hour is taken after adding half a minute, so 59.5 minutes rolls into the next hour;
        // the % 60 on the minutes keeps the two in step.
        int h = (int) (isha + 0.5 / 60);
        String minutes = String.format("%02d", (int) Math.round((isha - h) * 60) % 60);
        pt.setTimeFormat(TimeFormat.Time24);
        assertEquals(h + ":" + minutes, pt.getTimes(day).get(SalahName.Isha));
        pt.setTimeFormat(TimeFormat.Time12);
        // A January Isha in New York is after noon, so Time12 shows h - 12 with a pm suffix.
        assertEquals((h - 12) + ":" + minutes + " pm", pt.getTimes(day).get(SalahName.Isha));
        // Fajr there falls in the 5 or 6 o'clock hour and gets an am suffix.
        assertTrue(pt.getTimes(day).get(SalahName.Fajr).matches("[56]:\\d\\d am"));
        pt.setTimeFormat(TimeFormat.Time12NS);
        assertEquals((h - 12) + ":" + minutes, pt.getTimes(day).get(SalahName.Isha));
        // Time12NS drops the suffix, and Dhuhr near noon is shown as 12, not 0.
        assertEquals("12:", pt.getTimes(day).get(SalahName.Dhuhr).substring(0, 3));
    }
}
