/*
 * Shows the user's prayer times for any chosen day. A Caldroid month calendar opens on the current
 * month. Picking a date turns it into a DateTime and asks PrayTimeHelper.getCalculatedTimings for
 * a PrayTime built from the user's preferences. An AlertDialog then shows that day's Hijri date
 * and the formatted time of each salah listed in dialogNameIds.
 */
package com.elvomex.draravik;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvomex.draravik.PrayTime.SalahName;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.chrono.IslamicChronology;
import org.joda.time.format.DateTimeFormat;

public class PrayerCalendarActivity extends AppCompatActivity {
    /**
     * Links each salah to its TextView id in dialog_prayer_table; Sunset has no entry, so it never
     * appears in the dialog, and a salah added to the table needs an id here too.
     */
    private static final Map<SalahName, Integer> dialogNameIds = new HashMap<>();

    static {
        dialogNameIds.put(SalahName.Fajr, R.id.dialog_prayer_fajrTime);
        dialogNameIds.put(SalahName.Sunrise, R.id.dialog_prayer_sunriseTime);
        dialogNameIds.put(SalahName.Dhuhr, R.id.dialog_prayer_dhuhrTime);
        dialogNameIds.put(SalahName.Asr, R.id.dialog_prayer_asrTime);
        dialogNameIds.put(SalahName.Maghrib, R.id.dialog_prayer_maghribTime);
        dialogNameIds.put(SalahName.Isha, R.id.dialog_prayer_ishaTime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prayer_calendar);
        setupActionBar();
        setupCalendarFragment();
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.prayer_calendar_toolbar);

        toolbar.setTitle(R.string.prayer_timings);
        toolbar.setSubtitle(PrefHelper.getUserLocationName(this));
        setSupportActionBar(toolbar);

        // Set up the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupCalendarFragment() {
        CaldroidFragment caldroidFragment = new CaldroidFragment();

        // Information that concerns Caldroid
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so 1 is added before passing them on, e.g. March is 2
        // from Calendar and is sent as 3.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        caldroidFragment.setArguments(args);
        caldroidFragment.setCaldroidListener(calendarListener);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.prayer_calendar_fragment, caldroidFragment);
        t.commit();
    }

    /**
     * The date listener attached to the Fragment. Gives us the selected date and shows its
     * prayer timings.
     */
    CaldroidListener calendarListener = new CaldroidListener() {
        @Override
        public void onSelectDate(Date date, View view) {
            Log.d("PrayerCalendar", (date.getYear() + 1900) +" " + (date.getMonth() +1) + " " +  date.getDate());
            // Date months start at 0 (January) whereas DateTime months start at 1 (January)
            showTimesDialog(date.getYear() + 1900, date.getMonth() + 1, date.getDate());
        }
    };

    private void showTimesDialog(int year, int month, int date) {
        // new DateTime() keeps the current clock time and default zone; withDate swaps only the
        // date, so the millis passed below fall on the chosen day and the zone offset reflects
        // daylight saving on that day.
        DateTime dateTime = new DateTime();
        dateTime = dateTime.withDate(year, month, date);

        // This call may switch the high-latitude method to AngleBased, and save that choice, if
        // any time on this date cannot be computed.
        PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, dateTime.getMillis());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Inflated with no parent because the dialog attaches the view itself through setView.
        View prayerTable = LayoutInflater.from(this).inflate(R.layout.dialog_prayer_table, null);
        builder.setView(prayerTable);
        fillPrayerTable(prayerTable, pt, dateTime);
        builder.setTitle(DateTimeFormat.mediumDate().print(dateTime));
        builder.setCancelable(true);

        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Method responsible for populating the prayer timings AlertDialog fields with correct information
     */
    private void fillPrayerTable(View table, PrayTime pt, DateTime dateTime) {
        String islamicDateString;

        //Set the Hijri day
        TextView hijriView = (TextView)table.findViewById(R.id.dialog_prayer_hijri);
        // Changing the chronology keeps the same instant; the user's Hijri offset in days is added
        // afterwards, e.g. an offset of -1 turns 10 Ramadān into 9 Ramadān.
        DateTime islamicDateTime = dateTime.withChronology(IslamicChronology.getInstance());
        islamicDateTime = islamicDateTime.plusDays(PrefHelper.getHijriDateAdjust(this));

        int month = islamicDateTime.getMonthOfYear();
        int day = islamicDateTime.getDayOfMonth();
        int year = islamicDateTime.getYear();

        // Any month number outside 1 to 12 is shown as "---".
        String monthString = PrayTimeHelper.getIslamicMonthName(month);
        islamicDateString = day + " " + monthString + " " + year;
        hijriView.setText(islamicDateString);

        // Set the timings of the day
        Map<SalahName, String> timesMap = pt.getTimes(dateTime);
        // HashMap order is unspecified, but each view is found by its own id, so the order of
        // filling does not matter.
        for (SalahName salah : dialogNameIds.keySet()) {
            TextView salahTimeView = (TextView)table.findViewById(dialogNameIds.get(salah));
            // Shows the string PrayTime returned, already formatted in the user's chosen time
            // format.
            salahTimeView.setText(timesMap.get(salah));
        }
    }
}
