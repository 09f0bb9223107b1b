/*
 * Runs a dream that shows the clock, the next salah and the time left until it, inside a FaderView
 * that keeps moving the text over a sky background chosen from the active salah. onDreamingStarted
 * inflates the layout, fills it once, wraps it in the fader and starts a TimeAnimator. Every
 * animator tick then drives the fader, and every 5 seconds the text is refreshed, along with the
 * background when the active salah has changed. A touch ends the dream, and stopping it cancels
 * the animator and opens MainActivity.
 */
package com.elvomex.masjidnowlib.daydream;

import android.animation.TimeAnimator;
import android.content.Context;
import android.content.Intent;
import android.service.dreams.DreamService;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvomex.draravik.MainActivity;
import com.elvomex.draravik.PrayTime;
import com.elvomex.draravik.PrayTimeHelper;
import com.elvomex.draravik.PrefHelper;
import com.elvomex.draravik.R;

import java.util.Calendar;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;
import com.elvomex.draravik.daydream.SkyDrawable;

public class SalahDayDream extends DreamService implements TimeAnimator.TimeListener {

    TimeAnimator mAnimator;
    View dayDreamView;
    FaderView fader;

    /**
     * Counts down in animator milliseconds; its default of zero makes the first tick refresh at
     * once.
     */
    float refreshWaitDuration;

    private static final float REFRESH_WAIT_DURATION = 5000f;

    /**
     * Set by setSalahTimes; lastActiveSalah starts null, so a non-null first result counts as a
     * change.
     */
    boolean newActiveSalah;
    PrayTime.SalahName lastActiveSalah;

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();

        fader = new FaderView(this);
        fader.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dayDreamView = li.inflate(R.layout.daydream, null);
        // Cleared before the first refresh; the explicit setBackground below sets the sky whatever
        // this flag holds.
        newActiveSalah = false;
        refreshData(dayDreamView);
        fader.addView(dayDreamView, lp);

        // Interactive mode lets the dream receive touches, which the listener turns into finish().
        setInteractive(true);
        setInputListener(fader);
        setContentView(fader);
        setBackground(fader);

        mAnimator = new TimeAnimator();
        mAnimator.setTimeListener(this);
        mAnimator.start();
    }

    public void setInputListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Let's wake up!
                finish();
                return true;
            }
        });
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        // Stops the per-frame ticks that drive refreshData and the fader.
        mAnimator.cancel();

        Log.i("SalahDayDream", "Starting Home activity");
        Intent intent = new Intent(this, MainActivity.class);
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void refreshData(View dayDreamView) {
        setTime(dayDreamView);
        setSalahTimes(dayDreamView);
        // The sky is rebuilt only when setSalahTimes, which just ran, saw a different active
        // salah.
        if(newActiveSalah) {
            setBackground(fader);
        }
    }

    private void setTime(View dayDreamView) {
        TextView timeText = (TextView) dayDreamView.findViewById(R.id.daydream_currentTime);
        PrayTime.TimeFormat timeFormat = PrayTime.TimeFormat.valueOf(PrefHelper.getSalahTimeFormat(this));
        Calendar cal = Calendar.getInstance();
        // The saved preference picks a 12-hour or 24-hour clock without seconds; valueOf throws if
        // the stored string names no TimeFormat constant.
        CharSequence newTime = DateFormat.format(
                (timeFormat == PrayTime.TimeFormat.Time12) ? "h:mm" : "HH:mm", cal);
        timeText.setText(newTime);
    }

    private void setSalahTimes(View dayDreamView) {

        TextView salahText = (TextView) dayDreamView.findViewById(R.id.daydream_salah);
        TextView timeLeftText = (TextView) dayDreamView.findViewById(R.id.daydream_timeLeft);

        DateTime nowDate = new DateTime();
        long now = System.currentTimeMillis();
        PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, now);
        Map<PrayTime.SalahName, Double> hoursMap = pt.getHours(nowDate);

        // Remember whether the active salah changed
        PrayTime.SalahName activeSalah = PrayTimeHelper.getActiveSalah(now, hoursMap);
        newActiveSalah = (activeSalah != lastActiveSalah);
        lastActiveSalah = activeSalah;

        // Set next salah name
        PrayTime.SalahName nextSalahName = PrayTimeHelper.getNextSalah(activeSalah);

        // Convert hours to hours & minutes
        double nextSalahHours = hoursMap.get(nextSalahName);
        // Example: 13.755 hours splits into hour 13, minute 45 (0.755 × 60 = 45.3) and second 18
        // (0.3 × 60), each truncated toward zero.
        int nextSalahHour = (int) nextSalahHours;
        int nextSalahMinute = (int)  ((nextSalahHours - nextSalahHour) * 60.0);
        int nextSalahSecond = (int) (((nextSalahHours - nextSalahHour) * 60.0 - nextSalahMinute) * 60.0);

        // Update time remaining for next salah
        DateTime nextSalahDate =
                new DateTime(nowDate.getYear(), nowDate.getMonthOfYear(), nowDate.getDayOfMonth(),
                        nextSalahHour, nextSalahMinute, nextSalahSecond);
        // A next salah earlier than now today, such as Fajr after Isha, belongs to tomorrow.
        if(nextSalahDate.isBefore(nowDate)) {
            nextSalahDate = nextSalahDate.plusDays(1);
        }

        salahText.setText(PrayTimeHelper.getSalahNameFromResources(nextSalahName.name()));
        Period period = new Period(now, nextSalahDate.getMillis());
        String timeLeft = "";
        // Example: 2 h 5 m left gives "2h 5m " before the until string, an exact 2 h gives "2h ",
        // and under one minute gives "moments ".
        if(period.getHours() > 0) {
            timeLeft += period.getHours() + "h ";
        }
        if(period.getMinutes() > 0) {
            timeLeft += period.getMinutes() + "m ";
        } else if(period.getHours() <= 0) {
            timeLeft += "moments ";
        }
        timeLeft += getString(R.string.until);
        timeLeftText.setText(timeLeft);
    }

    private void setBackground(final View view) {
        // Posted so it runs later on the UI thread; the SkyDrawable is sized from the view's width
        // and height at that moment.
        view.post(new Runnable() {
            @Override
            public void run() {
                DateTime nowDate = new DateTime();
                long now = System.currentTimeMillis();
                Map<PrayTime.SalahName, Double> salahHoursMap =
                        PrayTimeHelper.getCalculatedTimings(SalahDayDream.this, now).getHours(nowDate);

                PrayTime.SalahName activeSalah = PrayTimeHelper.getActiveSalah(now, salahHoursMap);
                // Isha gets the night sky, Fajr and Maghrib get the dawn sky, and every other
                // salah gets the day sky.
                if(activeSalah == PrayTime.SalahName.Isha) {
                    setNightBackground(view);
                } else if(activeSalah == PrayTime.SalahName.Fajr) {
                    setDawnBackground(view);
                } else if(activeSalah == PrayTime.SalahName.Maghrib) {
                    setDawnBackground(view);
                } else {
                    setDayBackground(view);
                }
            }
        });
    }

    private void setNightBackground(View view) {
        view.setBackground(new SkyDrawable(view.getWidth(), view.getHeight(), SkyDrawable.TYPE_NIGHT));
    }

    private void setDawnBackground(View view) {
        view.setBackground(new SkyDrawable(view.getWidth(), view.getHeight(), SkyDrawable.TYPE_DAWN));
    }

    private void setDayBackground(View view) {
        view.setBackground(new SkyDrawable(view.getWidth(), view.getHeight(), SkyDrawable.TYPE_DAY));
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        // Example: with ticks about 16 ms apart, the refresh runs roughly every 313 ticks, and
        // each refresh resets the countdown to 5000 ms.
        refreshWaitDuration -= deltaTime;
        if(refreshWaitDuration <= 0f) {
            refreshWaitDuration = REFRESH_WAIT_DURATION;
            refreshData(dayDreamView);
        }
        fader.onUpdate(totalTime, deltaTime);

        // Invalidating on each tick redraws the frame so the new alpha, position and sky state
        // appear.
        fader.invalidate();
    }
}
