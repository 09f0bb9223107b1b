/*
 * Checks the alarm NotificationScheduler sets and what AlarmReciever does when that alarm fires,
 * with Cairo and the Egypt method stored before each test. Joda's clock is fixed for each
 * scheduler run so the service sees a chosen moment, and it is reset after each test. Expected
 * trigger times come from PrayTimeHelper's computed hours for the same day, so the checks follow
 * the method's own numbers rather than fixed clock times.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvomex.draravik.PrayTime.SalahName;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PrefHelper.setLocation(context, 30.0444, 31.2357, "Cairo");
        PrefHelper.setCalcMethod(context, "Egypt");
    }

    @After
    public void resetClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Fixes Joda's clock and runs the scheduler service once; the service must stop itself after
     * scheduling. Returns the alarm Robolectric reports as next to fire, or null when none was
     * set.
     */
    private ShadowAlarmManager.ScheduledAlarm scheduleAt(DateTime now) {
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        NotificationScheduler scheduler = Robolectric.buildService(NotificationScheduler.class).create().get();
        assertTrue("the scheduler stops itself", shadowOf(scheduler).isStoppedBySelf());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).peekNextScheduledAlarm();
    }

    /**
     * Turns a salah's computed hour into epoch millis: start of day plus hours times 3,600,000,
     * rounded. For example, 15.5 hours gives 55,800,000 ms after midnight.
     */
    private static long salahMillis(Context context, DateTime day, SalahName salah) {
        Map<SalahName, Double> hours = PrayTimeHelper.getCalculatedTimings(context, day.getMillis()).getHours(day);
        return day.withTimeAtStartOfDay().getMillis() + Math.round(hours.get(salah) * 3600000);
    }

    @Test
    public void schedulerSetsOneAlarmForTheNextAdhanOrReminder() {
        PrefHelper.setAdhanEnabled(context, SalahName.Asr, true, R.raw.makkah);
        DateTime morning = new DateTime(2026, 6, 1, 10, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleAt(morning);
        // The alarm must fire at today's Asr, within a second. It carries the salah name and the
        // notification type to AlarmReciever as string extras.
        assertEquals(salahMillis(context, morning, SalahName.Asr), alarm.getTriggerAtMs(), 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReciever.ACTION_NOTIFY_USER, intent.getAction());
        assertEquals(AlarmReciever.class.getName(), intent.getComponent().getClassName());
        assertEquals("Asr", intent.getStringExtra("Salah"));
        assertEquals("Adhan", intent.getStringExtra("NotificationType"));

        // After today's Asr, tomorrow's.
        DateTime night = new DateTime(2026, 6, 1, 22, 0);
        // At night today's Asr has passed, so the alarm moves to the next day's Asr, with a
        // minute's tolerance.
        alarm = scheduleAt(night);
        assertEquals(salahMillis(context, night.plusDays(1), SalahName.Asr), alarm.getTriggerAtMs(), 60000);

        // Dhuhr's reminder counts down to Asr, so 15 minutes before Asr comes first.
        PrefHelper.setReminderMinutes(context, SalahName.Dhuhr, true, 15);
        // A 15-minute Dhuhr reminder fires 15 minutes before Asr, earlier than the Asr adhan, so
        // it becomes the next alarm. With Asr at 15:30, it fires at 15:15.
        alarm = scheduleAt(morning);
        assertEquals(salahMillis(context, morning, SalahName.Asr) - 15 * 60000, alarm.getTriggerAtMs(), 1000);
        intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Dhuhr", intent.getStringExtra("Salah"));
        assertEquals("Reminder", intent.getStringExtra("NotificationType"));

        // Nothing enabled: no alarm.
        PrefHelper.setAdhanEnabled(context, SalahName.Asr, false, -1);
        PrefHelper.setReminderMinutes(context, SalahName.Dhuhr, false, -1);
        assertNull(scheduleAt(morning));
    }

    @Test
    public void anAdhanWithASoundPlaysAndAReminderIsANotification() {
        PrefHelper.setAdhanEnabled(context, SalahName.Maghrib, true, R.raw.medina);
        // An adhan with a sound starts AdhanPlayerService with the sound's resource id and the
        // salah name, then starts NotificationScheduler for the next alarm. getNextStartedService
        // returns these services in start order.
        new AlarmReciever().onReceive(context, new Intent(AlarmReciever.ACTION_NOTIFY_USER)
                .putExtra("Salah", "Maghrib").putExtra("NotificationType", "Adhan"));
        Intent adhan = shadowOf(context).getNextStartedService();
        assertEquals(AdhanPlayerService.class.getName(), adhan.getComponent().getClassName());
        assertEquals(R.raw.medina, adhan.getIntExtra(AdhanPlayerService.KEY_ADHAN_RES_ID, 0));
        assertEquals("Maghrib", adhan.getStringExtra(AdhanPlayerService.KEY_SALAH_NAME));
        assertEquals(NotificationScheduler.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing has been posted for the adhan that plays a sound.
        assertNull(shadowOf(nm).getNotification(AlarmReciever.NOTIFICATION_ID));
        // A reminder posts a notification titled with the salah and the type, with text that
        // counts down to the next salah, and starts no service.
        AlarmReciever.notifyUser(context, "Dhuhr", "Reminder");
        Notification reminder = shadowOf(nm).getNotification(AlarmReciever.NOTIFICATION_ID);
        assertEquals("Dhuhr: Reminder", reminder.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT).endsWith("until Asr"));
        assertNull(shadowOf(context).getNextStartedService());

        // An adhan set to no sound is a notification too.
        PrefHelper.setAdhanEnabled(context, SalahName.Isha, true, 0);
        AlarmReciever.notifyUser(context, "Isha", "Adhan");
        assertEquals("Isha: Adhan", shadowOf(nm).getNotification(AlarmReciever.NOTIFICATION_ID)
                .extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(context).getNextStartedService());
    }
}
