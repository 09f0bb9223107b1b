package com.elvomex.draravik;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Calculates the day's salah times for a place from the sun's position. For the date, the sun's
 * declination and the equation of time give solar noon and the hour angle at which the sun stands
 * at a given depression below the horizon; each salah is the time of its angle or rule. Times are
 * local clock hours in the time zone given to the constructor. Every setting applies at the next
 * call of getTimes or getHours.
 */
public class PrayTime {

    /** The order is the order of the day, and the order of the tune offsets. */
    public enum SalahName { Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha }

    public enum CalcMethod { Jafari, Karachi, ISNA, MWL, Makkah, Egypt, Tehran, Custom }

    /** Asr begins when a shadow is its length plus once (Shafii) or twice (Hanafi) the noon shadow. */
    public enum AsrJuristic { Shafii, Hanafi }

    /** How Fajr and Isha are bounded where the sun does not sink far enough at night. */
    public enum AdjustHighLats { None, MidNight, OneSeventh, AngleBased }

    /** 24 hours, 12 hours with am/pm, 12 hours with no suffix. */
    public enum TimeFormat { Time24, Time12, Time12NS }

    /** What getTimes gives for a time that cannot be computed. */
    public static final String INVALID_TIME = "-----";

    /** Depression of the sun's centre at sunrise and sunset: refraction and the sun's radius. */
    private static final double HORIZON_DEPRESSION = 0.833;

    private double lat;
    private double lng;
    private double timezone;
    private TimeFormat timeFormat = TimeFormat.Time24;
    private AsrJuristic asrJuristic = AsrJuristic.Shafii;
    private AdjustHighLats adjustHighLats = AdjustHighLats.None;

    private double fajrAngle;
    private int dhuhrMinutes;
    private boolean maghribByMinutes;
    private double maghribValue;
    private boolean ishaByMinutes;
    private double ishaValue;
    private int[] offsets = new int[SalahName.values().length];

    public PrayTime(double lat, double lng, double timezoneHours) {
        this.lat = lat;
        this.lng = lng;
        this.timezone = timezoneHours;
        setCalcMethod(CalcMethod.MWL);
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setTimeFormat(TimeFormat timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setAsrJuristic(AsrJuristic asrJuristic) {
        this.asrJuristic = asrJuristic;
    }

    public void setAdjustHighLats(AdjustHighLats adjustHighLats) {
        this.adjustHighLats = adjustHighLats;
    }

    /**
     * Takes the method's Fajr, Maghrib and Isha rules, with Dhuhr at solar noon. Custom keeps the
     * values the setters below have given.
     */
    public void setCalcMethod(CalcMethod method) {
        switch (method) {
            case Jafari: setRules(16, false, 4, false, 14); break;
            case Karachi: setRules(18, true, 0, false, 18); break;
            case ISNA: setRules(15, true, 0, false, 15); break;
            case MWL: setRules(18, true, 0, false, 17); break;
            case Makkah: setRules(18.5, true, 0, true, 90); break;
            case Egypt: setRules(19.5, true, 0, false, 17.5); break;
            case Tehran: setRules(17.7, false, 4.5, false, 14); break;
            case Custom: break;
        }
    }

    private void setRules(double fajr, boolean maghribMinutes, double maghrib, boolean ishaMinutes, double isha) {
        fajrAngle = fajr;
        dhuhrMinutes = 0;
        maghribByMinutes = maghribMinutes;
        maghribValue = maghrib;
        ishaByMinutes = ishaMinutes;
        ishaValue = isha;
    }

    // The setters below change the current rules, whatever method was set before.

    public void setFajrAngle(float angle) {
        fajrAngle = angle;
    }

    /** Minutes after solar noon. */
    public void setDhuhrMinutes(int minutes) {
        dhuhrMinutes = minutes;
    }

    public void setMaghribAngle(float angle) {
        maghribByMinutes = false;
        maghribValue = angle;
    }

    /** Minutes after sunset. */
    public void setMaghribMinutes(float minutes) {
        maghribByMinutes = true;
        maghribValue = minutes;
    }

    public void setIshaAngle(float angle) {
        ishaByMinutes = false;
        ishaValue = angle;
    }

    /** Minutes after Maghrib. */
    public void setIshaMinutes(float minutes) {
        ishaByMinutes = true;
        ishaValue = minutes;
    }

    /** Minutes added to each time, in the order of SalahName. */
    public void tune(int[] minuteOffsets) {
        offsets = minuteOffsets.clone();
    }

    /** Each time as text in the current TimeFormat, INVALID_TIME where it cannot be computed. */
    public Map<SalahName, String> getTimes(DateTime date) {
        double[] times = computeTimes(date);
        Map<SalahName, String> result = new EnumMap<SalahName, String>(SalahName.class);
        for (SalahName salah : SalahName.values()) {
            result.put(salah, format(times[salah.ordinal()]));
        }
        return result;
    }

    /** Each time in local hours within [0, 24), NaN where it cannot be computed. */
    public Map<SalahName, Double> getHours(DateTime date) {
        double[] times = computeTimes(date);
        Map<SalahName, Double> result = new EnumMap<SalahName, Double>(SalahName.class);
        for (SalahName salah : SalahName.values()) {
            result.put(salah, fixHour(times[salah.ordinal()]));
        }
        return result;
    }

    private double[] computeTimes(DateTime date) {
        double jd = julianDay(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
        // Start from rough guesses and refine twice with the sun's position at each time.
        double[] times = {5, 6, 12, 13, 18, 18, 18};
        for (int pass = 0; pass < 2; pass++) {
            double[] next = new double[times.length];
            next[0] = timeAtDepression(jd, times[0], fajrAngle, true);
            next[1] = timeAtDepression(jd, times[1], HORIZON_DEPRESSION, true);
            next[2] = solarNoon(jd, times[2]);
            next[3] = timeAtDepression(jd, times[3], -asrAltitude(jd, times[3]), false);
            next[4] = timeAtDepression(jd, times[4], HORIZON_DEPRESSION, false);
            next[5] = timeAtDepression(jd, times[5], maghribValue, false);
            next[6] = timeAtDepression(jd, times[6], ishaValue, false);
            for (int i = 0; i < times.length; i++) {
                if (!Double.isNaN(next[i]) || pass == 1) {
                    times[i] = next[i];
                }
            }
        }

        times[2] += dhuhrMinutes / 60.0;
        if (maghribByMinutes) {
            times[5] = times[4] + maghribValue / 60.0;
        }
        if (ishaByMinutes) {
            times[6] = times[5] + ishaValue / 60.0;
        }
        adjustHighLatitudes(times);
        for (int i = 0; i < times.length; i++) {
            times[i] += offsets[i] / 60.0;
        }
        return times;
    }

    /**
     * Bounds Fajr, and Isha and Maghrib when they follow an angle, by a part of the night (sunset
     * to the next sunrise): half of it, a seventh, or the angle's sixtieth.
     */
    private void adjustHighLatitudes(double[] times) {
        if (adjustHighLats == AdjustHighLats.None) {
            return;
        }
        double night = 24 + times[1] - times[4];
        times[0] = bound(times[0], times[1], -nightPortion(fajrAngle) * night);
        if (!maghribByMinutes) {
            times[5] = bound(times[5], times[4], nightPortion(maghribValue) * night);
        }
        if (!ishaByMinutes) {
            times[6] = bound(times[6], times[4], nightPortion(ishaValue) * night);
        }
    }

    private double nightPortion(double angle) {
        switch (adjustHighLats) {
            case MidNight: return 1 / 2.0;
            case OneSeventh: return 1 / 7.0;
            default: return angle / 60.0;
        }
    }

    private static double bound(double time, double base, double maxDistance) {
        if (Double.isNaN(time) || Math.abs(time - base) > Math.abs(maxDistance)) {
            return base + maxDistance;
        }
        return time;
    }

    /** Local clock time of solar noon, with the sun's position at the given local time. */
    private double solarNoon(double jd, double localTime) {
        return 12 + timezone - lng / 15 - sunAt(jd, localTime)[1];
    }

    /**
     * Local time at which the sun's centre stands the given degrees below the horizon (negative:
     * above it), before or after noon; NaN if it never does that day.
     */
    private double timeAtDepression(double jd, double localTime, double depression, boolean beforeNoon) {
        double declination = sunAt(jd, localTime)[0];
        double cosHourAngle = (-dsin(depression) - dsin(declination) * dsin(lat))
                / (dcos(declination) * dcos(lat));
        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle)) / 15;
        double noon = solarNoon(jd, localTime);
        return beforeNoon ? noon - hourAngle : noon + hourAngle;
    }

    /** The sun's altitude when a shadow is its length times the juristic's factor plus the noon shadow. */
    private double asrAltitude(double jd, double localTime) {
        double declination = sunAt(jd, localTime)[0];
        double factor = asrJuristic == AsrJuristic.Hanafi ? 2 : 1;
        double noonShadow = Math.tan(Math.toRadians(Math.abs(lat - declination)));
        return Math.toDegrees(Math.atan(1 / (factor + noonShadow)));
    }

    /** The sun's declination in degrees and the equation of time in hours, at a local time of the day. */
    private double[] sunAt(double jd, double localTime) {
        double d = jd + (localTime - timezone) / 24 - 2451545.0;
        double meanAnomaly = fixAngle(357.529 + 0.98560028 * d);
        double meanLongitude = fixAngle(280.459 + 0.98564736 * d);
        double eclipticLongitude = fixAngle(meanLongitude + 1.915 * dsin(meanAnomaly)
                + 0.020 * dsin(2 * meanAnomaly));
        double obliquity = 23.439 - 0.00000036 * d;
        double rightAscension = Math.toDegrees(Math.atan2(dcos(obliquity) * dsin(eclipticLongitude),
                dcos(eclipticLongitude))) / 15;
        double declination = Math.toDegrees(Math.asin(dsin(obliquity) * dsin(eclipticLongitude)));
        double equationOfTime = meanLongitude / 15 - fixHour(rightAscension);
        equationOfTime -= 24 * Math.round(equationOfTime / 24);
        return new double[] {declination, equationOfTime};
    }

    /** Julian day at 0h UT of a Gregorian date. */
    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year--;
            month += 12;
        }
        int century = year / 100;
        int leapCorrection = 2 - century + century / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1))
                + day + leapCorrection - 1524.5;
    }

    private String format(double time) {
        if (Double.isNaN(time)) {
            return INVALID_TIME;
        }
        time = fixHour(time + 0.5 / 60);
        int hours = (int) time;
        int minutes = (int) ((time - hours) * 60);
        if (timeFormat == TimeFormat.Time24) {
            return String.format(Locale.US, "%02d:%02d", hours, minutes);
        }
        String text = String.format(Locale.US, "%d:%02d", (hours + 11) % 12 + 1, minutes);
        if (timeFormat == TimeFormat.Time12) {
            text += hours < 12 ? " am" : " pm";
        }
        return text;
    }

    private static double fixHour(double hours) {
        return hours - 24 * Math.floor(hours / 24);
    }

    private static double fixAngle(double degrees) {
        return degrees - 360 * Math.floor(degrees / 360);
    }

    private static double dsin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double dcos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
