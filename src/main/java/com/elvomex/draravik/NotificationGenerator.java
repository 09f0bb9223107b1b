/*
 * Builds the system notification shown when a scheduled salah alarm fires. The notification type
 * picks the text: "Adhan" gives a fixed adhan title and ticker, and any other value is treated as
 * a reminder. A reminder's text comes from getTimeLeftUntilText, which recalculates today's
 * timings through PrayTimeHelper. Sound is always on, lights and vibration follow PrefHelper, and
 * on Lollipop and later setLollipopNotificationSettings adds colour, lock-screen visibility and
 * the alarm category.
 */
package com.elvomex.draravik;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.NotificationCompat;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class NotificationGenerator {
    public static final String TAG = "NotificationGenerator";

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Notification createHoneycombNotification(Context context,
                                                           String salah,
                                                           String trSalahName,
                                                           String notificationType) {

        String title;
        String tickerText;

        // The match is exact and case-sensitive, so "Reminder" and any other string take the
        // reminder branch. A null type throws NullPointerException here.
        if(notificationType.equals("Adhan")) {
            title = trSalahName + ": " + context.getString(R.string.adhan);
            tickerText = context.getString(R.string.adhan);
        } else {
            title = trSalahName + ": " + context.getString(R.string.reminder);
            // The reminder ticker is a computed countdown, so the same text is also used as the
            // content text below.
            tickerText = getTimeLeftUntilText(context, salah);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // CLEAR_TOP so tapping the notification reuses the existing main activity.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with no flags, so every notification built here shares one PendingIntent
        // for this intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        builder.setContentIntent(intent);
        builder.setContentTitle(title);
        builder.setContentText(tickerText);
        builder.setTicker(tickerText);
        // Tapping the notification opens the activity and removes the notification.
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.not_icon);
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.not_icon);
        builder.setLargeIcon(icon);

        // The flags are OR-ed bit values. For example, LED on and vibrate off gives DEFAULT_SOUND
        // | DEFAULT_LIGHTS.
        int defaultsFlags = Notification.DEFAULT_SOUND;
        if(PrefHelper.getNotificationLEDEnabled(context)) {
            defaultsFlags |= Notification.DEFAULT_LIGHTS;
        }

        if(PrefHelper.getNotificationVibrateEnabled(context)) {
            defaultsFlags |= Notification.DEFAULT_VIBRATE;
        }

        builder.setDefaults(defaultsFlags);

        // This runtime check is what keeps the Lollipop-only calls off older devices, since
        // @TargetApi only silences lint.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLollipopNotificationSettings(context, builder);
        }

        return builder.getNotification();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void setLollipopNotificationSettings(Context context,
                                                        NotificationCompat.Builder builder) {

        builder.setColor(context.getResources().getColor(R.color.bg_blue));

        // use this for our notifications to be on the Lock Screen.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);

        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
    }

    /**
     * notificationSalah must be the exact name of a PrayTime.SalahName constant, or valueOf throws
     * IllegalArgumentException. The period's hour field picks the format string. For example, 1
     * hour 25 minutes formats the hours-and-minutes resource with 1, 25 and the next salah's
     * translated name. 40 minutes formats the minutes-only resource with 40 and that name.
     */
    private static String getTimeLeftUntilText(Context context,
                                              String notificationSalah) {

        PrayTime pt = PrayTimeHelper
                .getCalculatedTimings(context, System.currentTimeMillis());
        Map<PrayTime.SalahName, Double> hours = pt.getHours(new DateTime());
        PrayTime.SalahName sn =
                PrayTime.SalahName.valueOf(notificationSalah);
        PrayTime.SalahName nextSalah =
                PrayTimeHelper.getNextSalah(sn);
        String trNextSalahName = context.getString(
                PrayTimeHelper.getSalahNameFromResources(nextSalah.name()));
        Period period = PrayTimeHelper
                .getPeriodUntilSalah(System.currentTimeMillis(), hours, sn);
        String timeLeftUntil;
        if(period.getHours() > 0) {
            String timeLeftTemp = context.getString(
                    R.string.time_remaining_hours_and_minutes);
            timeLeftUntil = String
                    .format(timeLeftTemp, period.getHours(), period.getMinutes(),
                            trNextSalahName);
        } else {
            String timeLeftTemp = context.getString(
                    R.string.time_remaining_just_minutes);
            timeLeftUntil = String
                    .format(timeLeftTemp, period.getMinutes(), trNextSalahName);
        }
        return timeLeftUntil;
    }
}
