/*
 * Drives whole screens under Robolectric. Each test stores a location with PrefHelper, builds an
 * activity or dream service, and compares the visible text with times computed separately through
 * PrayTimeHelper.getCalculatedTimings from the same preferences. ServerRule provides a local
 * server for work that goes over the network, and ServerRule.await pumps the main looper until
 * results from other threads arrive. Several steps write preferences that later steps read, so the
 * order of clicks and setChecked calls matters.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.service.dreams.DreamService;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvomex.draravik.PrayTime.SalahName;
import com.elvomex.draravik.daydream.SalahDayDream;
import com.roomorama.caldroid.CaldroidFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application context = RuntimeEnvironment.getApplication();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Expected times come from the same preference-driven calculation, so no assert hardcodes a
     * clock time that would depend on the run date.
     */
    private Map<SalahName, String> times(DateTime day) {
        return PrayTimeHelper.getCalculatedTimings(context, day.getMillis()).getTimes(day);
    }

    @Test
    public void theCalendarShowsATappedDatesTimesAndHijriDate() {
        PrefHelper.setLocation(context, 21.4225, 39.8262, "Makkah");
        PrayerCalendarActivity calendar = Robolectric.buildActivity(PrayerCalendarActivity.class).setup().get();
        CaldroidFragment month = (CaldroidFragment) calendar.getSupportFragmentManager()
                .findFragmentById(R.id.prayer_calendar_fragment);
        // The deprecated Date constructor takes the year minus 1900 and a zero-based month, so
        // this is 10 March 2027. The listener is called directly instead of through a tap.
        month.getCaldroidListener().onSelectDate(new Date(2027 - 1900, 2, 10), null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View table = shadowOf(dialog).getView();
        assertEquals("1 Shawwāl 1448", text(table, R.id.dialog_prayer_hijri));
        Map<SalahName, String> expected = times(new DateTime(2027, 3, 10, 12, 0));
        assertEquals(expected.get(SalahName.Fajr), text(table, R.id.dialog_prayer_fajrTime));
        assertEquals(expected.get(SalahName.Isha), text(table, R.id.dialog_prayer_ishaTime));
        // Guards against the dialog showing today's times instead of the tapped date's.
        assertNotEquals(times(new DateTime()).get(SalahName.Fajr), text(table, R.id.dialog_prayer_fajrTime));
    }

    @Test
    public void aCustomAngleChangesThePreviewAndIsSavedAsCustom() {
        PrefHelper.setLocation(context, 51.5074, -0.1278, "London");
        // The high-latitude rule is stored before the activity reads preferences in setup.
        PrefHelper.setHighLatitude(context, "AngleBased");
        CustomCalculationsActivity custom = Robolectric.buildActivity(CustomCalculationsActivity.class).setup().get();
        String ishaBefore = text(custom.getWindow().getDecorView(), R.id.adjust_minutes_qs_isha);

        ((RadioButton) custom.findViewById(R.id.customcalculations_ishaAngleRadio)).setChecked(true);
        // Choosing the Isha angle disables the Isha minutes field.
        assertFalse(custom.findViewById(R.id.customcalculations_ishaMinutes).isEnabled());
        ((EditText) custom.findViewById(R.id.customcalculations_ishaAngle)).setText("12");
        // Editing the angle updates the preview at once, before anything is saved.
        assertNotEquals(ishaBefore, text(custom.getWindow().getDecorView(), R.id.adjust_minutes_qs_isha));
        ((EditText) custom.findViewById(R.id.customcalculations_maghribMinutes)).setText("");
        // Emptying a minutes field puts back its default: 0.0 for Maghrib and 90.0 for Isha.
        assertEquals("0.0", ((EditText) custom.findViewById(R.id.customcalculations_maghribMinutes)).getText().toString());
        ((EditText) custom.findViewById(R.id.customcalculations_ishaMinutes)).setText("");
        assertEquals("90.0", ((EditText) custom.findViewById(R.id.customcalculations_ishaMinutes)).getText().toString());

        // Saving finishes the screen and stores the method as Custom, with Isha type 0 and angle
        // 12.
        custom.findViewById(R.id.customcalculations_save).performClick();
        assertTrue(custom.isFinishing());
        assertEquals("Custom", PrefHelper.getCalcMethod(context));
        assertEquals(0f, PrefHelper.getCustomIshaType(context), 0);
        assertEquals(12f, PrefHelper.getCustomIshaAngle(context), 0);
        // The preview has to match times computed from the saved preferences.
        PrayTime saved = PrayTimeHelper.getCalculatedTimings(context, System.currentTimeMillis());
        assertEquals(text(custom.getWindow().getDecorView(), R.id.adjust_minutes_qs_isha),
                saved.getTimes(new DateTime()).get(SalahName.Isha));
    }

    @Test
    public void theWizardOnAFreshInstallFindsTheLocationAndSavesEachChoice() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(30.05);
        here.setLongitude(31.24);
        here.setTime(System.currentTimeMillis());
        // The shadow location manager serves this fix as the last known network location.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
        // The location name arrives from work off the main thread, so the test waits for it.
        ServerRule.await(() -> PrefHelper.isLocationSet(context));
        assertEquals("Cairo", PrefHelper.getUserLocationName(context));
        // Latitude is kept in microdegrees. The saved 30044400 (30.0444) differs from the device's
        // 30.05, so the stored point is not the raw fix.
        assertEquals(30044400, PrefHelper.getUserLatitude(context));

        View next = wizard.findViewById(R.id.setup_wizard_positive);
        next.performClick();
        ((RadioButton) wizard.findViewById(PrayTime.TimeFormat.Time24.ordinal())).setChecked(true);
        assertEquals("Time24", PrefHelper.getSalahTimeFormat(context));
        next.performClick();
        // The location page shows the name in its child view with id 0x1.
        assertEquals("Cairo", text(wizard.findViewById(R.id.setup_wizard_content), 0x1));
        next.performClick();
        // For Cairo the page after location is the method step.
        assertEquals("no high latitude step at Cairo", wizard.getString(R.string.calc_method), wizard.getTitle());
        ((RadioButton) wizard.findViewById(PrayTime.CalcMethod.Egypt.ordinal())).setChecked(true);
        assertEquals("Egypt", PrefHelper.getCalcMethod(context));
        // The method page previews times that match the saved method.
        assertEquals(times(new DateTime()).get(SalahName.Fajr), text(wizard.getWindow().getDecorView(), R.id.setup_wizard_times_fajrTime));
        next.performClick();
        ((RadioButton) wizard.findViewById(PrayTime.AsrJuristic.Hanafi.ordinal())).setChecked(true);
        assertEquals("Hanafi", PrefHelper.getAsrJuristic(context));
        // Two more clicks pass the remaining steps and finish the wizard.
        next.performClick();
        next.performClick();
        assertTrue(wizard.isFinishing());

        // A location known without a name is shown and saved in degrees.
        PrefHelper.setLocation(context, 48.8566, 2.3522, "Unknown");
        SetupWizard again = Robolectric.buildActivity(SetupWizard.class).setup().get();
        again.findViewById(R.id.setup_wizard_positive).performClick();
        again.findViewById(R.id.setup_wizard_positive).performClick();
        // A location named Unknown is shown as its coordinates in degrees.
        assertTrue(text(again.findViewById(R.id.setup_wizard_content), 0x1).startsWith("48.8566, 2.3522"));
        EditText name = (EditText) again.findViewById(0x2);
        name.setText("Paris");
        // Losing focus commits the typed name while the saved latitude stays the same.
        name.getOnFocusChangeListener().onFocusChange(name, false);
        assertEquals("Paris", PrefHelper.getUserLocationName(context));
        assertEquals(48856600, PrefHelper.getUserLatitude(context));
        again.findViewById(R.id.setup_wizard_positive).performClick();
        // For Paris the step after the location page is the high-latitude one.
        assertEquals("Paris is high enough to ask", again.getString(R.string.adjust_high_lats), again.getTitle());
    }

    @Test
    public void speakSalahAnswersAnArabicQueryForFajr() {
        PrefHelper.setLocation(context, 21.4225, 39.8262, "Makkah");
        Intent query = new Intent(context, SpeakSalahActivity.class)
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("متى الفجر")));
        org.robolectric.android.controller.ActivityController<SpeakSalahActivity> controller =
                Robolectric.buildActivity(SpeakSalahActivity.class, query).setup();
        SpeakSalahActivity speak = controller.get();
        String fajr = times(new DateTime()).get(SalahName.Fajr);
        assertEquals("Fajr", text(speak.getWindow().getDecorView(), R.id.speaksalah_name));
        assertEquals(fajr, text(speak.getWindow().getDecorView(), R.id.speaksalah_time));
        // Speech starts asynchronously, so the test waits until the shadow has recorded spoken
        // text.
        ServerRule.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() != null);
        String spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        // The verb is is or was, depending on whether Fajr has already passed today.
        assertTrue(spoken, spoken.matches("Fajr prayer (is|was) at " + fajr));
        controller.destroy();
        // Destroying the activity must shut the speech engine down.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    /**
     * A down and an up event 100 ms apart on the same row; fromX greater than toX is a leftward
     * swipe.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void homeMovesADayWithASwipe() {
        DraraVik.increaseRunCount(context);
        PrefHelper.setLocation(context, 21.4225, 39.8262, "Makkah");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // The welcome dialog appears on the first Home start.
        assertEquals(context.getString(R.string.welcome), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        DateTime today = new DateTime();
        assertEquals(String.valueOf(today.getDayOfMonth()), text(home.getWindow().getDecorView(), R.id.main_dateDay));
        assertEquals("Makkah", text(home.getWindow().getDecorView(), R.id.main_location));

        View dateBox = home.findViewById(R.id.main_dateBox);
        // A leftward swipe moves the shown day forward by one.
        swipe(dateBox, 300, 50);
        DateTime tomorrow = today.plusDays(1);
        assertEquals(String.valueOf(tomorrow.getDayOfMonth()), text(home.getWindow().getDecorView(), R.id.main_dateDay));
        assertEquals(times(tomorrow).get(SalahName.Fajr), text(home.getWindow().getDecorView(), R.id.main_fajrTime));
        // While another day is shown, the date label starts with the tap-to-reset prompt.
        assertTrue(text(home.getWindow().getDecorView(), R.id.main_date).startsWith(context.getString(R.string.tap_to_reset)));
        // A rightward swipe moves back to today.
        swipe(dateBox, 50, 300);
        assertEquals(String.valueOf(today.getDayOfMonth()), text(home.getWindow().getDecorView(), R.id.main_dateDay));
    }

    /** Gives the dream the window the system would attach, starts it, and returns the window. */
    public static Window startDream(DreamService dream) {
        // A PhoneWindow is built by reflection with the dream as its context.
        Window window = (Window) ReflectionHelpers.callConstructor(
                (Class<?>) ReflectionHelpers.loadClass(ScreensTest.class.getClassLoader(), "com.android.internal.policy.PhoneWindow"),
                ReflectionHelpers.ClassParameter.from(Context.class, dream));
        // The window is placed in the dream's mWindow field so that onDreamingStarted has a window
        // to fill.
        ReflectionHelpers.setField(dream, "mWindow", window);
        dream.onDreamingStarted();
        return window;
    }

    @Test
    public void theDreamShowsTheNextSalah() {
        PrefHelper.setLocation(context, 21.4225, 39.8262, "Makkah");
        Window window = startDream(Robolectric.buildService(SalahDayDream.class).create().get());

        long now = System.currentTimeMillis();
        // The expected next salah is derived from the salah active at the current moment.
        SalahName next = PrayTimeHelper.getNextSalah(PrayTimeHelper.getActiveSalah(now,
                PrayTimeHelper.getCalculatedTimings(context, now).getHours(new DateTime())));
        View content = window.getDecorView();
        assertEquals(context.getString(PrayTimeHelper.getSalahNameFromResources(next.name())),
                text(content, R.id.daydream_salah));
        // The time-left text ends with the word until.
        assertTrue(text(content, R.id.daydream_timeLeft).endsWith("until"));
        assertFalse(text(content, R.id.daydream_currentTime).isEmpty());
    }
}
