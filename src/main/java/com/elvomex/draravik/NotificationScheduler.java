package com.elvomex.draravik;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.IllegalInstantException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Runs its work in onCreate: it schedules the single next alarm, or cancels it when nothing is
 * enabled, and then releases the wake lock.
 */
public class NotificationScheduler extends Service {

    private static String TAG = "DraraVik - NotificationService";
    public static final int ALARM_REQUEST_CODE_NOTIFICATIONS = 0;
    public static final int ALARM_REQUEST_CODE_WIDGETS = 1;

    public static int UPDATE_DELAY = 1000 * 60 * 15; // 15 minutes

    @Override
    public IBinder onBind(Intent intent) {
        // Not using this.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // -1 from either preference means disabled. The loop stops at the first salah with
        // anything enabled, since one is enough to need scheduling.
        boolean schedulingNeeded = false;

        Log.i(TAG, "Checking if scheduling is needed...");
        // make sure that there are any notifications set at all.  if not, don't run.
        for(int i = 0; i < SetNotifications.NOTIFIABLE_SALAHS.length; i++) {
            PrayTime.SalahName salah = SetNotifications.NOTIFIABLE_SALAHS[i];
            boolean adhanEnabled =
                    PrefHelper.getAdhanEnabled(this, salah) != -1;
            boolean reminderEnabled =
                    PrefHelper.getReminderMinutes(this, salah) != -1;

            if(adhanEnabled) {
                Log.i(TAG, salah + "Adhan is true.");
                schedulingNeeded = true;
                break;
            } else if(reminderEnabled) {
                Log.i(TAG, salah + "Reminder is true.");
                schedulingNeeded = true;
                break;
            }
        }

        if(!schedulingNeeded) {
            Log.i(TAG, "NO SCHEDULING NEEDED!");
            // The cancel intent has no extras. PendingIntent matching ignores extras, so the same
            // action, component and request code identify the scheduled alarm.
            cancelExistingAlarms();
            stopSelf();
        } else {
            DraraVikNotification notification = getNextNotification(this);

            PendingIntent intent = getPendingIntent(this,
                    notification.getSalah().name(), notification.getNotificationType());

            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

            // On M and later an exact-and-allow-while-idle alarm fires during Doze. On KitKat and
            // later set() is inexact, so setExact is used to keep the prayer time.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notification.getTime(), intent);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, notification.getTime(), intent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, notification.getTime(), intent);
            }

            DateTimeFormatter dtf = DateTimeFormat.forPattern("hh:mm:ss MMM d, yyyy");
            String date = dtf.print(notification.time);
            Log.i(TAG,"Set alarm at " + date + " for " + notification.getSalah() + " " + notification.getNotificationType());
            // Stopped once the alarm is set, so the next start runs onCreate again.
            stopSelf();
        }

        // Released on both branches. The lock is expected to be held by whatever started this
        // service.
        WakeLocker.release();
    }


    private PendingIntent getPendingIntent(Context context) {
        Intent i = getNotificationIntent(context);
        return PendingIntent
                .getBroadcast(context, ALARM_REQUEST_CODE_NOTIFICATIONS, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntent(Context context, String salahName, String notificationType) {
        Intent i = getNotificationIntent(context);
        i.putExtra("Salah", salahName);
        i.putExtra("NotificationType", notificationType);
        // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent. Only one alarm
        // exists at a time, and it carries the latest salah and type.
        return PendingIntent
                .getBroadcast(context, ALARM_REQUEST_CODE_NOTIFICATIONS, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent getNotificationIntent(Context context) {
        Intent i = new Intent(context, AlarmReciever.class);
        i.setAction(AlarmReciever.ACTION_NOTIFY_USER);
        return i;
    }

    private void cancelExistingAlarms() {
        PendingIntent pendingIntent = getPendingIntent(this);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * The adhan wins only when it is strictly earlier, so on a tie the reminder is kept. With
     * nothing enabled both times are Long.MAX_VALUE.
     */
    public static DraraVikNotification getNextNotification(Context context) {
        DateTime now = new DateTime();
        DraraVikNotification notification =
                getEarliestReminderNotification(context, now);
        if(getEarliestAdhanNotification(context, now).time < notification.time) {
            notification = getEarliestAdhanNotification(context, now);
        }
        return notification;
    }


    /**
     * Reminder time is a special case, because it's relative to the start of the next prayer.
     * This means that the calculation is the smallest absolute distance between the actual reminder
     * times.
     */
    private static DraraVikNotification getEarliestReminderNotification(Context context,
                                                                         DateTime d) {

        PrayTime pt = PrayTimeHelper
                .getCalculatedTimings(context, d.getMillis());
        Map<PrayTime.SalahName, Double> salahHoursTodayMap = pt.getHours(d);
        Map<PrayTime.SalahName, Double> salahHoursTomorrowMap =
                pt.getHours(d.plusDays(1));

        Set<PrayTime.SalahName> salahNames = salahHoursTodayMap.keySet();

        // Maghrib is returned only when no reminder qualified, and then paired with
        // Long.MAX_VALUE.
        PrayTime.SalahName earliestReminderSalah = PrayTime.SalahName.Maghrib;
        long earliestReminder = Long.MAX_VALUE;
        for(PrayTime.SalahName salah : salahNames) {

            DateTime salahRealDateTime = getSalahDateTime(salahHoursTodayMap, salah);

            // The reminder fired before this salah belongs to the previous salah.
            PrayTime.SalahName prevSalah = PrayTimeHelper.getPreviousSalah(salah);
            // A reminder is stored under the salah before the one it counts down to. For example,
            // Asr at 15:30 with a 15-minute reminder on Dhuhr gives 15:15.
            int minutesBefore =
                    PrefHelper.getReminderMinutes(context, prevSalah);
            // check if we actually have reminders enabled, otherwise skip the calculation.
            if(minutesBefore != -1) {
                salahRealDateTime = salahRealDateTime.minusMinutes(minutesBefore);

                // check if time has passed
                if(salahRealDateTime.isBeforeNow()) {
                    // perform the calculation to
                    // determine what time to set the alarm at
                    // with the time for tomorrow
                    salahRealDateTime = getSalahDateTime(salahHoursTomorrowMap, salah).minusMinutes(minutesBefore)
                            .plusDays(1);
                }

                // This is the same salah as prevSalah. It names the reminder after the salah whose
                // preference set it.
                PrayTime.SalahName reminderName = PrayTimeHelper.getPreviousSalah(salah);

                if(Arrays.asList(SetNotifications.NOTIFIABLE_SALAHS).contains(reminderName)) {
                    // check if it's even something we'd like to set an alarm for
                    if(salahRealDateTime.getMillis() < earliestReminder) {
                        // we've found an earlier salah!
                        earliestReminder = salahRealDateTime.getMillis();
                        earliestReminderSalah = reminderName;
                    }
                }
            }
        }

        return new DraraVikNotification(earliestReminder,
                "Reminder", earliestReminderSalah);
    }

    private static DraraVikNotification getEarliestAdhanNotification(Context context, DateTime d) {
        PrayTime pt = PrayTimeHelper
                .getCalculatedTimings(context, d.getMillis());
        Map<PrayTime.SalahName, Double> salahHoursTodayMap = pt.getHours(d);
        Map<PrayTime.SalahName, Double> salahHoursTomorrowMap = pt.getHours(d.plusDays(1));

        Set<PrayTime.SalahName> salahNames = salahHoursTodayMap.keySet();

        PrayTime.SalahName earliestAdhanSalah = PrayTime.SalahName.Isha;
        long earliestAdhan = Long.MAX_VALUE;

        for(PrayTime.SalahName salah : salahNames) {
            if(Arrays.asList(SetNotifications.NOTIFIABLE_SALAHS).contains(salah)) {
                // check if it's even something we'd like to set an alarm for
                if(PrefHelper.getAdhanEnabled(context, salah) != -1) {
                    // check if we actually have adhans enabled

                    DateTime salahRealDateTime = getSalahDateTime(salahHoursTodayMap, salah);

                    // check if time has passed
                    if(salahRealDateTime.isBeforeNow()) {
                        // getSalahDateTime always builds on today's date, so tomorrow's hours need
                        // plusDays(1) to land on tomorrow.
                        salahRealDateTime = getSalahDateTime(salahHoursTomorrowMap, salah)
                                .plusDays(1);
                    }

                    if(salahRealDateTime.getMillis() < earliestAdhan) {
                        // we've found an earlier salah!
                        earliestAdhan = salahRealDateTime.getMillis();
                        earliestAdhanSalah = salah;
                    }
                }
            }
        }

        return new DraraVikNotification(earliestAdhan,
                "Adhan", earliestAdhanSalah);
    }

    /**
     * Turns fractional hours into a time on today's date. For example, 13.755 gives h=13,
     * m=(int)45.3=45 and s=(int)(3600*0.005)=18, which is 13:45:18.
     */
    private static DateTime getSalahDateTime(Map<PrayTime.SalahName, Double> hours,
                                             PrayTime.SalahName sn) {
        double time = hours.get(sn);
        int h = (int) time;
        int m = (int) (60 * (time - h));
        int s = (int) (3600 * (time - h - m / 60.0));

        // Minute, second and millis are set first, and the hour is set inside the loop. That way a
        // daylight-saving gap throws at withHourOfDay and can be retried.
        DateTime dt = new DateTime().withMinuteOfHour(m).withSecondOfMinute(s).withMillisOfSecond(0);
        boolean illegal = true;
        // Each failure moves the time 10 minutes later. Once the minute reaches 60 it rolls to the
        // next hour with minute 0, so 2:55 becomes 3:00.
        while(illegal) {
            try {
                dt = dt.withHourOfDay(h); // may throw IllegalInstantException
                dt = dt.withMinuteOfHour(m);
                illegal = false;
            }
            catch(IllegalInstantException e) {
                // during the daylight savings time change, it could be possible that we have 2am, but that doesn't exist.
                // step forward 10 minutes at a time until the time exists.
                m += 10;
                if(m >= 60) {
                    h += 1;
                    m = 0;
                }
            }
        }

        return dt;
    }

    /**
     * Holds one scheduled alert. time is in epoch milliseconds, and notificationType is "Adhan" or
     * "Reminder".
     */
    public static class DraraVikNotification {
        private long time;
        private String notificationType;
        private PrayTime.SalahName salah;

        DraraVikNotification(long time, String notificationType, PrayTime.SalahName salah) {
            this.time = time;
            this.notificationType = notificationType;
            this.salah = salah;
        }

        public long getTime() {
            return time;
        }

        public String getNotificationType() {
            return notificationType;
        }

        public PrayTime.SalahName getSalah() {
            return salah;
        }
    }
}
