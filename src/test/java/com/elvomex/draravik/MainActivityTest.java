/*
 * Drives MainActivity under Robolectric through first run, a returning user's prayer screen and
 * location drawer, the preferences screen, sharing, upgrade links, the rating prompt, the
 * what's-new dialog and the crash handler. Each test seeds shared preferences and the locations
 * database through PrefHelper, DraraVik and DBLocations before building the activity, because the
 * activity reads that state during setup. Expected prayer times are recomputed with PrayTimeHelper
 * from the same preferences and the current clock, so the checks hold whenever the test runs.
 * Network work goes to the server that ServerRule provides, and ServerRule.await holds the test
 * until a given condition is true.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvomex.draravik.PrayTime.SalahName;

import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Parallel to SHOWN: the view at index i must show the salah at index i, so both arrays need
     * the same length and the same order.
     */
    private static final int[] TIME_VIEWS = {R.id.prayer_fajrTime, R.id.prayer_sunriseTime, R.id.prayer_dhuhrTime,
            R.id.prayer_asrTime, R.id.prayer_maghribTime, R.id.prayer_ishaTime};
    private static final SalahName[] SHOWN = {SalahName.Fajr, SalahName.Sunrise, SalahName.Dhuhr,
            SalahName.Asr, SalahName.Maghrib, SalahName.Isha};

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Recomputes the expected strings from the stored settings and the current time, the same
     * inputs the activity uses, and puts the salah's name in the assertion message so a failure
     * says which one differs.
     */
    private void assertTimesShown(MainActivity activity) {
        Map<SalahName, String> expected = PrayTimeHelper.getCalculatedTimings(context, System.currentTimeMillis())
                .getTimes(new DateTime());
        for (int i = 0; i < SHOWN.length; i++) {
            assertEquals(SHOWN[i].name(), expected.get(SHOWN[i]), text(activity, TIME_VIEWS[i]));
        }
    }

    /**
     * Seeds a user who has run the app before. The run count is raised so setup skips the
     * first-run path, and the place is added to the saved list in millionths of a degree (21.4225
     * becomes 21422500; the int cast truncates). It is then made the current location. After two
     * calls, the second place is current and both stay in the list.
     */
    private void returningUser(String name, double lat, double lon) {
        DraraVik.increaseRunCount(context);
        DBLocations.insertLocation(context, name, (int) (lat * 1E6), (int) (lon * 1E6), System.currentTimeMillis());
        PrefHelper.setLocation(context, lat, lon, name);
    }

    @Test
    public void aFirstRunAppliesDefaultsAsksForTheLocationAndTakesTheEstimate() {
        // With the run count never raised and no location stored, setup takes the first-run path.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("AngleBased", PrefHelper.getHighLatitude(context));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // getAdhanEnabled returns the adhan's sound: 0 is an adhan with no sound and -1 is off. So
        // 0 means the defaults turn the Asr adhan on, silently.
        assertEquals("the Asr adhan is on", 0, PrefHelper.getAdhanEnabled(context, SalahName.Asr));

        View noLocation = activity.findViewById(R.id.prayer_noLocation);
        assertEquals(View.VISIBLE, noLocation.getVisibility());
        noLocation.performClick();
        assertEquals(SetLocationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The estimate, named by the geocoding service, becomes the location, with the country's defaults.
        new LocationNameLookupTask(activity, activity).execute(30.05, 31.24);
        // The lookup runs off the main thread against the test server. The test waits until a
        // location has been stored before it checks the name, the method and the toolbar.
        ServerRule.await(() -> PrefHelper.isLocationSet(context));
        assertEquals("Cairo", PrefHelper.getUserLocationName(context));
        assertEquals("Egypt", PrefHelper.getCalcMethod(context));
        assertEquals("Cairo", ((Toolbar) activity.findViewById(R.id.root_toolbar)).getSubtitle());
    }

    @Test
    public void todaysTimesAreShownAndTheDrawerChangesTheLocation() {
        returningUser("Makkah", 21.4225, 39.8262);
        returningUser("Cairo", 30.0444, 31.2357);
        // Moves the Hijri date one day forward; the expected date below adds the same day.
        PrefHelper.setHijriDateAdjust(context, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.root_toolbar);
        assertEquals(context.getString(R.string.prayer_timings), toolbar.getTitle());
        assertEquals("Cairo", toolbar.getSubtitle());
        assertTimesShown(activity);
        // The active salah is derived from today's computed hours and the current time, so the
        // expected names depend on when the test runs.
        SalahName active = PrayTimeHelper.getActiveSalah(System.currentTimeMillis(),
                PrayTimeHelper.getCalculatedTimings(context, System.currentTimeMillis()).getHours(new DateTime()));
        assertEquals(context.getString(PrayTimeHelper.getSalahNameFromResources(active.name())),
                text(activity, R.id.prayer_currentName));
        String next = context.getString(PrayTimeHelper.getSalahNameFromResources(PrayTimeHelper.getNextSalah(active).name()));
        assertEquals(next, text(activity, R.id.prayer_nextName));
        assertTrue(text(activity, R.id.prayer_timeLeft).endsWith("until " + next));
        // Joda's IslamicChronology plus the one-day adjustment gives the day, the month name and
        // the year that the Hijri text must end with.
        DateTime hijri = new DateTime().withChronology(org.joda.time.chrono.IslamicChronology.getInstance()).plusDays(1);
        assertTrue(text(activity, R.id.prayer_hijri).endsWith("/ " + hijri.getDayOfMonth() + " "
                + PrayTimeHelper.getIslamicMonthName(hijri.getMonthOfYear()) + " " + hijri.getYear()));

        // Clicking the drawer header reveals the list of saved locations.
        activity.findViewById(R.id.nav_drawer_header).performClick();
        ListView locations = (ListView) activity.findViewById(R.id.nav_drawer_locations);
        assertEquals(View.VISIBLE, locations.getVisibility());
        // The test expects position 2 to hold Makkah, the place inserted first. Choosing it makes
        // it current and updates the toolbar, the drawer header and the stored latitude.
        shadowOf(locations).performItemClick(2);
        assertEquals("Makkah", toolbar.getSubtitle());
        assertEquals("Makkah", text(activity, R.id.nav_drawer_header_title));
        assertEquals(21422500, PrefHelper.getUserLatitude(context));
        // Idling the main looper runs any work posted by the return to the prayer screen, so the
        // times are compared after they have been redrawn for Makkah.
        activity.findViewById(R.id.nav_drawer_prayer).performClick();
        ShadowLooper.idleMainLooper();
        assertTimesShown(activity);
    }

    @Test
    public void thePreferencesScreenChangesTheTimesShown() {
        returningUser("Karachi", 24.8607, 67.0011);
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        String fajrBefore = text(main.get(), R.id.prayer_fajrTime);

        // The drawer's preferences item starts the preferences screen. Its intent is replayed into
        // a Robolectric-built DraraVikPreferencesActivity.
        main.get().findViewById(R.id.nav_drawer_prefs).performClick();
        Intent prefsIntent = shadowOf(main.get()).getNextStartedActivity();
        DraraVikPreferencesActivity prefs = Robolectric.buildActivity(DraraVikPreferencesActivity.class, prefsIntent)
                .setup().get();
        ListPreference method = (ListPreference) prefs.findPreference(context.getString(R.string.pref_calc_method));
        // ListPreference.setValue persists the new method to shared preferences, where
        // MainActivity reads it again on resume.
        method.setValue("Karachi");
        PreferenceGroup adjustments = (PreferenceGroup) prefs.findPreference("minute_adjustments");
        // The test takes index 0 of the minute_adjustments group to be Fajr's adjustment, and the
        // later Fajr checks rely on that.
        Preference fajrAdjustment = adjustments.getPreference(0);
        // The change listener rejects text that is not a number and accepts a signed integer,
        // which it also writes into the summary.
        assertFalse(fajrAdjustment.getOnPreferenceChangeListener().onPreferenceChange(fajrAdjustment, "soon"));
        assertTrue(fajrAdjustment.getOnPreferenceChangeListener().onPreferenceChange(fajrAdjustment, "-3"));
        assertEquals("-3 minutes", fajrAdjustment.getSummary());

        // Pausing and resuming makes MainActivity recompute its times from the changed
        // preferences. Fajr must move because of the Karachi method and the -3 minute adjustment.
        main.pause().resume();
        assertEquals("Karachi", PrefHelper.getCalcMethod(context));
        assertEquals(-3, PrefHelper.getSalahMinuteAdjustment(context, SalahName.Fajr));
        assertNotEquals(fajrBefore, text(main.get(), R.id.prayer_fajrTime));
        assertTimesShown(main.get());
    }

    @Test
    public void theDrawerSharesAndLinksToTheUpgradeAndLaunchesPromptToRate() {
        // Raising the run count to AppRater.LAUNCHES_BETWEEN_PROMPTS makes this setup show the
        // rating dialog.
        for (int i = 0; i < AppRater.LAUNCHES_BETWEEN_PROMPTS; i++) DraraVik.increaseRunCount(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.rate_title), shadowOf(rate).getTitle());
        // The negative button records that the user declines. Idling the looper runs the click's
        // posted work before the check.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppRater.hasRatedOrDoesntWantTo(context));

        // Sharing starts a chooser whose wrapped EXTRA_INTENT carries text containing the app's
        // store page id.
        activity.findViewById(R.id.nav_drawer_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.elvomex.draravik"));

        activity.findViewById(R.id.nav_drawer_upgrade).performClick();
        assertEquals("market://details?id=com.elvomex.masjidnowpro",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // Changing the recorded installer package switches the upgrade link to a different URI
        // scheme.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.amazon.venezia");
        activity.findViewById(R.id.nav_drawer_upgrade).performClick();
        assertEquals("amzn", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void anUpgradeShowsWhatIsNewAndACrashIsReportedAndHandedOn() {
        // One earlier run plus a stored last-update message makes setup show the what's-new
        // dialog.
        DraraVik.increaseRunCount(context);
        DraraVik.setLastAppUpdateMessage(context, "Older news");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(context.getString(R.string.whats_new), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // The process-wide default handler is saved here and restored in finally, so the handler
        // installed by this test does not leak into later tests.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        try {
            final Throwable[] handedOn = new Throwable[1];
            // The lambda records whatever Throwable it is handed.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
            // Re-running the Application's onCreate lets the app install its own handling. The
            // crash sent to whatever handler is then the default must still reach the recording
            // lambda, as the very same object.
            context.onCreate();
            RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
