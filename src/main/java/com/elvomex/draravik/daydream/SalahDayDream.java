/*
 * Shows a daydream screen with the current time, the next prayer and the time left until it, over
 * a sky background chosen from the active prayer. A TimeAnimator drives both the FaderView
 * animation each frame and a data refresh every five seconds. onDreamingStarted builds the
 * FaderView with the inflated layout as its only child, fills the texts, sets the background and
 * starts the animator; any touch ends the dream, and onDreamingStopped cancels the animator and
 * opens MainActivity. refreshData notes whether the active prayer changed since the last refresh
 * and rebuilds the background only then.
 */
package com.elvomex.draravik.daydream;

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

public class SalahDayDream extends DreamService implements TimeAnimator.TimeListener {

    private static final float REFRESH_WAIT_DURATION = 5000f; // 5 seconds

    TimeAnimator mAnimator;

    FaderView fader;
    View dayDreamView;

    /**
     * Starts null, so the first refresh always counts as a new active prayer.
     */
    PrayTime.SalahName lastActiveSalah;
    boolean newActiveSalah;
    /**
     * Starts at zero, so the first animator tick refreshes at once.
     */
    float refreshWaitDuration;


    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();

        fader = new FaderView(this);
        fader.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dayDreamView = inflater.inflate(R.layout.daydream, null);

        newActiveSalah = false;
        // Fills the texts before the view is attached; the background request it may queue is
        // posted, so the size is read later on the UI thread.
        refreshData(dayDreamView);

        fader.addView(dayDreamView, childParams);

        // An interactive dream receives touches instead of the system ending it, so the touch
        // listener below can call finish itself.
        setInteractive(true);
        setInputListener(fader);
        setContentView(fader);
        setBackground(fader);


        // do our own time loop
        mAnimator = new TimeAnimator();
        mAnimator.setTimeListener(this);
        mAnimator.start();
    }

    public void setInputListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        // Stops the frame callbacks before leaving the dream.
        mAnimator.cancel();

        Log.i("SalahDayDream", "Starting Home activity");
        Intent intent = new Intent(this, MainActivity.class);
        // Needed to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void refreshData(View dayDreamView) {
        setTime(dayDreamView);
        setSalahTimes(dayDreamView);

        if(newActiveSalah){
            setBackground(fader);
        }
    }

    private void setTime(View dayDreamView) {
        TextView timeText = (TextView) dayDreamView.findViewById(R.id.daydream_currentTime);

        // Time12 gives "h:mm", for example 3:05; any other format uses the 24-hour "kk:mm"
        // pattern.
        PrayTime.TimeFormat timeFormat =  PrayTime.TimeFormat.valueOf(PrefHelper.getSalahTimeFormat(this));
        Calendar cal = Calendar.getInstance();
        CharSequence newTime = DateFormat.format(timeFormat == PrayTime.TimeFormat.Time12 ? "h:mm" : "kk:mm", cal);

        timeText.setText(newTime);
    }

    private void setSalahTimes(View dayDreamView) {
        TextView salahText = (TextView) dayDreamView.findViewById(R.id.daydream_salah);
        TextView timeLeftText = (TextView) dayDreamView.findViewById(R.id.daydream_timeLeft);

        DateTime nowDate = new DateTime();
        long now = System.currentTimeMillis();
        PrayTime pt = PrayTimeHelper.getCalculatedTimings(this, now);

        Map<PrayTime.SalahName, Double> hoursMap = pt.getHours(nowDate);
        PrayTime.SalahName activeSalah = PrayTimeHelper.getActiveSalah(now, hoursMap);

        newActiveSalah = activeSalah != lastActiveSalah;
        lastActiveSalah = activeSalah;

        PrayTime.SalahName nextSalahName = PrayTimeHelper.getNextSalah(activeSalah);
        // Prayer times are decimal hours; 6.25 splits into hour 6, minute 15, second 0.
        double nextSalahHours = hoursMap.get(nextSalahName);
        int nextSalahHour = (int) nextSalahHours;
        int nextSalahMinute = (int) ((nextSalahHours-nextSalahHour)*60);
        int nextSalahSecond = (int) ((((nextSalahHours-nextSalahHour)*60)-nextSalahMinute) * 60);

        DateTime nextSalahDate = new DateTime(nowDate.getYear(), nowDate.getMonthOfYear(), nowDate.getDayOfMonth(), nextSalahHour, nextSalahMinute, nextSalahSecond);
        // A time already past today, such as Fajr after Isha, is moved to tomorrow, reusing
        // today's decimal hour.
        if(nextSalahDate.isBefore(nowDate))
            nextSalahDate = nextSalahDate.plusDays(1);

        salahText.setText(PrayTimeHelper.getSalahNameFromResources(nextSalahName.name()));

        Period period = new Period(now, nextSalahDate.getMillis());
        String timeLeft = "";
        // Examples: 1 h 20 m gives "1h 20m ", 2 h 0 m gives "2h ", 0 h 45 m gives "45m ", and
        // under a minute gives "moments ", each followed by the until string.
        if(period.getHours() > 0)
            timeLeft += period.getHours()+"h ";
        if(period.getMinutes() > 0)
            timeLeft += period.getMinutes()+"m ";
        else if(period.getHours() <= 0)
            timeLeft += "moments ";
        timeLeft += getString(R.string.until);

        timeLeftText.setText(timeLeft);
    }

    private void setBackground(final View view) {
        view.post(new Runnable() {
            @Override
            public void run() {
                DateTime nowDate = new DateTime();
                long now = System.currentTimeMillis();
                PrayTime pt = PrayTimeHelper.getCalculatedTimings(SalahDayDream.this, now);

                // Set the graphic according to current time
                Map<PrayTime.SalahName, Double> salahHoursMap = pt.getHours(nowDate);
                PrayTime.SalahName activeSalah = PrayTimeHelper.getActiveSalah(now, salahHoursMap);

                // Isha maps to night, Fajr and Maghrib both to the dawn sky, every other prayer to
                // day.
                if(activeSalah == PrayTime.SalahName.Isha){
                    setNightBackground(view);
                }
                else if(activeSalah == PrayTime.SalahName.Fajr){
                    setDawnBackground(view);
                }
                else if(activeSalah == PrayTime.SalahName.Maghrib){
                    setDawnBackground(view);
                }
                else {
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
        // Counts down by real frame time and refreshes the texts every 5000 ms.
        refreshWaitDuration -= deltaTime;
        if(refreshWaitDuration <= 0){
            refreshWaitDuration = REFRESH_WAIT_DURATION;
            refreshData(dayDreamView);
        }

        fader.onUpdate(totalTime, deltaTime);

        // Forces a redraw every frame so the alpha and sky changes show.
        fader.invalidate();
    }
}
