/*
 * Shows today's prayer schedule for the saved location: six times in a sliding drawer with the
 * active one highlighted, the current and next prayer with the time left, and the Gregorian and
 * Hijri date. onCreateView inflates the layout, picks a random background, binds the views and
 * calls refreshTimes. refreshTimes either fills every panel from PrayTimeHelper results or shows a
 * tap-to-set-location message. While the fragment is resumed, a Timer fires every 30 seconds and
 * posts refreshTimes back to the UI thread through a Handler. onPause cancels that schedule and
 * saves whether the drawer was open, which decides the drawer's starting state the next time the
 * view is built.
 */
package com.elvomex.draravik;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvomex.draravik.views.MultipleOrientationSlidingDrawer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.chrono.IslamicChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PrayerFragment extends Fragment implements LocationAwareFragment {
    /**
     * Argument read in onCreateView, falling back to 1 when the key is absent; a value of 0 opens
     * the drawer regardless of the pinned preference.
     */
    public static final String ARG_KEY_RUN_COUNT = "runCount";
    private static final String TAG = "PrayerFragment";

    /**
     * Mapping of Salah to the TextView where times will be displayed.
     */
    private static final Map<PrayTime.SalahName, Integer> salahTimeIds = new HashMap<>();
    /**
     * Used as both the initial delay and the period, so the first timed refresh comes 30 seconds
     * after resume; onResume covers the gap with its own immediate refresh.
     */
    private static final long AUTO_REFRESH_DELAY = 30 * 1000;   // 30 seconds
    static {
        // Each entry is handled on its own in loadPrayerTimes, so HashMap iteration order does not
        // affect the result.
        salahTimeIds.put(PrayTime.SalahName.Fajr, R.id.prayer_fajrTime);
        salahTimeIds.put(PrayTime.SalahName.Sunrise, R.id.prayer_sunriseTime);
        salahTimeIds.put(PrayTime.SalahName.Dhuhr, R.id.prayer_dhuhrTime);
        salahTimeIds.put(PrayTime.SalahName.Asr, R.id.prayer_asrTime);
        salahTimeIds.put(PrayTime.SalahName.Maghrib, R.id.prayer_maghribTime);
        salahTimeIds.put(PrayTime.SalahName.Isha, R.id.prayer_ishaTime);
    }

    /**
     * Display strings from PrayTime.getTimes, shown as they are; replaced on every refresh that
     * has a location.
     */
    Map<PrayTime.SalahName, String> salahTimes;
    /**
     * Maps Salah with the time at which the Salah starts on this day.
     */
    Map<PrayTime.SalahName, Double> salahHours;
    TextView timeLeftView;
    View limitedTimesView;
    View noLocationView;
    PrayTime prayTime;
    /**
     * The handler, timer and task are rebuilt on every onResume; onPause cancels the instances
     * from the most recent resume.
     */
    Handler handler;
    Timer timer;
    TimerTask autoRefreshTimerTask;
    TextView currentPrayerNameView;
    TextView currentPrayerTimeView;
    TextView nextPrayerNameView;
    TextView nextPrayerTimeView;
    Context context;
    AdHelper adHelper;
    View fragmentView;
    MultipleOrientationSlidingDrawer slidingDrawer;
    /**
     * Stays 0 when the fragment has no arguments, and 0 makes handleRunCount open the drawer.
     */
    int runCount;

    public PrayerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.prayer, container, false);
        Bundle args = getArguments();
        if(args != null) {
            runCount = args.getInt(ARG_KEY_RUN_COUNT, 1);
        }

        // Order matters: refreshTimes and handleRunCount use fragmentView and the view fields that
        // hookElements assigns, so binding must come first.
        chooseBackground();
        hookElements(fragmentView);
        refreshTimes();
        handleRunCount(runCount);

        // Toggle the salah box when the background is clicked.
        fragmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drawer state changed here is what onPause stores as the pinned preference.
                if (slidingDrawer.isOpened()) {
                    hideSalahBox(true);
                } else {
                    showSalahBox(true);
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The toolbar is looked up in the activity's layout, not the fragment's; its subtitle is
        // the saved location name.
        setupActionBar();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        adHelper = new AdHelper(getActivity());
        // Registers the HOME_EXIT ad trigger when the view is created; the matching onActivityExit
        // call happens in onDestroy.
        adHelper.onActivityLoad(AdHelper.AdTriggerEvent.HOME_EXIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once because the timer's first run is a full 30 seconds away.
        refreshTimes();
        setupRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The task and its Timer's thread end here; onResume builds a new Handler, Timer and task
        // each time, so the refresh stops after the pause and a later resume starts a fresh schedule.
        autoRefreshTimerTask.cancel();
        timer.cancel();
        // Saves the drawer's open state so handleRunCount can restore it when the view is next
        // created with a nonzero run count.
        if (slidingDrawer.isOpened())
            PrefHelper.setSalahBoxPinned(context, true);
        else
            PrefHelper.setSalahBoxPinned(context, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null view tells onUserLocationUpdate to skip refreshing while no layout exists.
        fragmentView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adHelper.onActivityExit();
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.root_toolbar);
        toolbar.setTitle(R.string.prayer_timings);
        toolbar.setSubtitle(PrefHelper.getUserLocationName(context));
    }

    private void handleRunCount(int runCount) {
        // A run count of 0 forces the drawer open; otherwise the pinned preference chooses open or
        // closed.
        if(runCount == 0) {
            showSalahBox(false);
        } else if(PrefHelper.getSalahBoxPinned(context)) {
            showSalahBox(false);
        } else {
            hideSalahBox(false);
        }
    }

    private void showSalahBox(boolean fromUserAction) {
        slidingDrawer.animateOpen();
    }

    private void hideSalahBox(boolean fromUserAction) {
        slidingDrawer.animateClose();
    }

    private void chooseBackground() {
        BackgroundImageGenerator.BackgroundImage backgroundImage = BackgroundImageGenerator.getRandomBackground(context);

        fragmentView.setBackgroundResource(backgroundImage.resourceId);
        TextView creditText = (TextView) fragmentView.findViewById(R.id.prayer_credit);
        if (backgroundImage.credit != null)
            creditText.setText(getString(R.string.photo_copyright_by) + " " + backgroundImage.credit);
        else
            creditText.setText(null);
    }

    private void refreshTimes() {
        boolean isLocationSet = PrefHelper.isLocationSet(context);
        // Without a location, the panels are hidden and the previous salahHours and salahTimes
        // stay in the fields.
        if (isLocationSet) {
            hideNoLocationMessage();
            DateTime today = new DateTime();
            // Must run before setCurrentPrayer and setNextPrayer, which read the salahHours and
            // salahTimes maps it assigns; the same DateTime also feeds setHijriDate.
            loadPrayerTimes(today);
            setCurrentPrayer();
            setNextPrayer();
            setHijriDate(today);
            setupFooter();
        } else {
            showNoLocationMessage();
        }
    }

    private void hookElements(View view) {
        slidingDrawer = (MultipleOrientationSlidingDrawer) view.findViewById(R.id.prayer_drawer);
        limitedTimesView = view.findViewById(R.id.prayer_info);
        currentPrayerNameView = (TextView) view.findViewById(R.id.prayer_currentName);
        currentPrayerTimeView = (TextView) view.findViewById(R.id.prayer_currentTime);
        nextPrayerNameView = (TextView) view.findViewById(R.id.prayer_nextName);
        nextPrayerTimeView = (TextView) view.findViewById(R.id.prayer_nextTime);
        timeLeftView = (TextView) view.findViewById(R.id.prayer_timeLeft);
        noLocationView = view.findViewById(R.id.prayer_noLocation);
    }

    private void showNoLocationMessage() {
        slidingDrawer.setVisibility(View.GONE);
        limitedTimesView.setVisibility(View.GONE);
        timeLeftView.setVisibility(View.GONE);
        noLocationView.setVisibility(View.VISIBLE);
        // The listener is set again on every call, replacing the earlier one; it opens the
        // location picker without the recent list, using request code 0.
        noLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, SetLocationActivity.class);
                i.putExtra(SetLocationActivity.EXTRA_SHOW_RECENT, false);
                startActivityForResult(i, 0);
            }
        });
    }

    private void hideNoLocationMessage() {
        slidingDrawer.setVisibility(View.VISIBLE);
        limitedTimesView.setVisibility(View.VISIBLE);
        timeLeftView.setVisibility(View.VISIBLE);
        noLocationView.setVisibility(View.GONE);
    }

    private void loadPrayerTimes(DateTime now) {
        // Timings come from the helper for the current instant, and are then turned into hour
        // values and display strings for the given date.
        prayTime = PrayTimeHelper.getCalculatedTimings(context, System.currentTimeMillis());
        salahHours = prayTime.getHours(now);
        salahTimes = prayTime.getTimes(now);
        int normalColor = getResources().getColor(R.color.text_primary_inverse);
        int highlightColor = getResources().getColor(R.color.accent);
        TextView timeText;
        for (PrayTime.SalahName salah : salahTimeIds.keySet()) {
            int tvId = salahTimeIds.get(salah);
            timeText = (TextView) fragmentView.findViewById(tvId);
            timeText.setText("" + salahTimes.get(salah));
            // Every view is first reset to the normal colour, because views keep their colour
            // across the 30-second refreshes; without the reset, an earlier active salah would
            // stay highlighted next to the new one.
            timeText.setTextColor(normalColor);
            if (salah == PrayTimeHelper.getActiveSalah(System.currentTimeMillis(), salahHours))
                // Highlight
                timeText.setTextColor(highlightColor);
        }
    }

    private void setHijriDate(DateTime dateTime) {
        // Set gregorian and Hijri date
        DateTime islamicDateTime = dateTime.withChronology(IslamicChronology.getInstance());
        // The user's day adjustment is applied before reading the fields, so a shift can roll the
        // month or year, e.g. the last day of a month plus 1 becomes day 1 of the next month; the
        // Gregorian part prints the unadjusted dateTime.
        islamicDateTime = islamicDateTime.plusDays(PrefHelper.getHijriDateAdjust(context));
        int month = islamicDateTime.getMonthOfYear();
        int day = islamicDateTime.getDayOfMonth();
        int year = islamicDateTime.getYear();
        String islamicDateString = day + " " + PrayTimeHelper.getIslamicMonthName(month) + " " + year;
        // Joda's medium date style follows the default locale.
        DateTimeFormatter dateFormat = DateTimeFormat.mediumDate();

        // Date
        String gregorianDateString = dateFormat.print(dateTime);

        // Assemble
        TextView hijriDateView = (TextView) fragmentView.findViewById(R.id.prayer_hijri);
        hijriDateView.setText(gregorianDateString + " / " + islamicDateString);
    }

    private void setNextPrayer() {
        // Display next Salah
        long now = System.currentTimeMillis();
        PrayTime.SalahName activeSalah = PrayTimeHelper.getActiveSalah(now, salahHours);
        // The next salah is derived from the active one instead of being computed from the clock.
        PrayTime.SalahName nextSalah = PrayTimeHelper.getNextSalah(activeSalah);

        //noinspection ResourceType
        String salahName = getString(PrayTimeHelper.getSalahNameFromResources(nextSalah.name()));
        nextPrayerNameView.setText(salahName);
        nextPrayerTimeView.setText(salahTimes.get(nextSalah));

        // Calculate time
        Period period = PrayTimeHelper.getPeriodUntilSalah(now, salahHours, activeSalah);
        String timeUntilText;
        // Chooses the format by whole hours: a period of 1 h 5 m gives the hours-and-minutes
        // string with (1, 5, name), while 0 h 40 m gives the minutes-only string with (40, name).
        if (period.getHours() > 0) {
            String text = getString(R.string.time_remaining_hours_and_minutes);
            timeUntilText = String.format(text, period.getHours(), period.getMinutes(), salahName);
        } else {
            String text = getString(R.string.time_remaining_just_minutes);
            timeUntilText = String.format(text, period.getMinutes(), salahName);
        }
        timeLeftView.setText(timeUntilText);
    }

    private void setCurrentPrayer() {
        // Display current Salah Name
        long now = System.currentTimeMillis();
        // Uses the same getActiveSalah rule as the highlight in loadPrayerTimes, but with its own
        // System.currentTimeMillis reading.
        PrayTime.SalahName salah = PrayTimeHelper.getActiveSalah(now, salahHours);

        //noinspection ResourceType
        String salahName = getString(PrayTimeHelper.getSalahNameFromResources(salah.name()));

        currentPrayerNameView.setText(salahName);
        currentPrayerTimeView.setText(salahTimes.get(salah));
    }

    private void setupFooter() {
        // Runs on every refresh with a location, so these listeners are replaced each time rather
        // than added again.
        View notificationsButton = fragmentView.findViewById(R.id.prayer_notifications);
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, SetNotifications.class);
                startActivity(i);
            }
        });

        final View calendarButton = fragmentView.findViewById(R.id.prayer_calendar);
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, PrayerCalendarActivity.class);
                startActivity(i);
            }
        });
    }

    private void setupRefreshTimer() {
        // The Handler binds to the thread that calls onResume, the UI thread, so the posted
        // refreshTimes can touch views; the TimerTask itself runs on the Timer's background
        // thread.
        handler = new Handler();
        timer = new Timer();
        autoRefreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTimes();
                    }
                });
            }
        };
        // At a fixed rate, the task runs first 30 seconds after scheduling and every 30 seconds
        // after that until onPause cancels it.
        timer.scheduleAtFixedRate(autoRefreshTimerTask, AUTO_REFRESH_DELAY, AUTO_REFRESH_DELAY);
    }

    @Override
    public void onUserLocationUpdate(UserLocation newLocation) {
        Log.i(TAG, "Got new location from activity.");
        // Called by the host activity; the null check skips the refresh before onCreateView or
        // after onDestroyView, and refreshTimes reads the location from saved preferences through
        // the helpers.
        if (fragmentView != null)
            refreshTimes();
    }
}
