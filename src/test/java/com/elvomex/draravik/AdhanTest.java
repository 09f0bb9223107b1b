/*
 * Robolectric tests for adhan playback and its settings. AdhanPlayerService runs in the foreground
 * with a notification and raises the notification volume while it plays. It stops on the Stop
 * button of the player screen, on a permanent loss of audio focus, or at the end of the sound, and
 * then restores the volume. The player screen opens MainActivity when the sound ends.
 * SetNotifications stores the adhan and reminder choices for each prayer and starts
 * NotificationScheduler when it pauses.
 */
package com.elvomex.draravik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvomex.draravik.PrayTime.SalahName;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PrefHelper.setLocation(context, 21.4225, 39.8262, "Makkah");
        // ShadowMediaPlayer needs media info registered for each data source before it can prepare
        // it. Each sound gets a 3000 ms duration and no preparation delay, which is why the tests
        // idle 4 s to reach the end.
        for (int sound : new int[] {R.raw.makkah, R.raw.mishary_fajr}) {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    /**
     * Starts the service with the prayer name and sound extras (flags 0, startId 1), then idles
     * the main looper so the work it posted, such as preparing the player, runs before the caller
     * checks anything.
     */
    private AdhanPlayerService play(String salah, int sound) {
        Intent intent = new Intent(context, AdhanPlayerService.class)
                .putExtra(AdhanPlayerService.KEY_SALAH_NAME, salah)
                .putExtra(AdhanPlayerService.KEY_ADHAN_RES_ID, sound);
        AdhanPlayerService service = Robolectric.buildService(AdhanPlayerService.class, intent).create()
                .startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Opens the player screen from the service's notification, bound to the service. */
    private AdhanPlayActivity openScreen(AdhanPlayerService service) {
        // The intent saved in the foreground notification's content PendingIntent is what opens
        // the screen. Registering the service's binder makes the activity's bindService connect to
        // this same service instance.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AdhanPlayerService.class), service.onBind(screen));
        return Robolectric.buildActivity(AdhanPlayActivity.class, screen).setup().get();
    }

    @Test
    public void theServicePlaysInTheForegroundUntilStoppedOrFinished() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The user's volume is 3 and the app preference is 6, so playing should raise it to 6 and
        // stopping should bring it back to 3.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        PrefHelper.setNotificationVolume(context, 6);
        AdhanPlayerService service = play("Asr", R.raw.makkah);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(service.isAdhanPlaying());
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Asr", playing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, playing.actions.length);

        // Its notification opens the player screen, whose Stop button stops the service.
        AdhanPlayActivity player = openScreen(service);
        assertEquals(context.getString(R.string.adhan_makkah),
                ((TextView) player.findViewById(R.id.adhanplay_desc)).getText().toString());
        assertTrue(player.isPlaying());
        player.findViewById(R.id.adhanplay_stop).performClick();
        assertFalse(service.isAdhanPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("the user's volume is back", 3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // Another app taking the audio for good stops the service too.
        service = play("Maghrib", R.raw.makkah);
        // AUDIOFOCUS_LOSS is the permanent loss, not the transient kind.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        // Played to the end with no one touching it, a status notification remains.
        service = play("Fajr", R.raw.mishary);
        assertEquals(R.raw.mishary_fajr, service.adhanResId);
        // Four seconds passes the 3000 ms duration, so playback completes on its own.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(service.isAdhanPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // After a natural end, the notification with id 2 remains, titled with the prayer.
        assertEquals("Fajr", shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void whenTheAdhanEndsTheScreenOpensTheTimesAndReportsItsAdExit() {
        PrefHelper.setPreferredAdType(context, "interstitial");
        // The sound ends with the screen open and the interstitial preference set; the screen then
        // starts MainActivity and records one interstitial opportunity.
        AdhanPlayActivity player = openScreen(play("Isha", R.raw.makkah));
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, DraraVik.getInterstitialDisplayOppCount(context));
    }

    @Test
    public void setNotificationsSavesTheAdhanAndReminderChosen() {
        ActivityController<SetNotifications> controller = Robolectric.buildActivity(SetNotifications.class).setup();
        View fajrRow = controller.get().findViewById(R.id.setnotifications_fajr_row);
        ((CheckBox) fajrRow.findViewById(R.id.setnotifications_row_adhanCheck)).performClick();
        // One click leaves Fajr's adhan stored as 0.
        assertEquals(0, PrefHelper.getAdhanEnabled(context, SalahName.Fajr));
        ((Spinner) fajrRow.findViewById(R.id.setnotifications_row_adhanPicker)).setSelection(2);
        // The spinner's selection callback is posted, so the looper is idled before reading back
        // R.raw.makkah, the sound chosen at index 2.
        ShadowLooper.idleMainLooper();
        assertEquals(R.raw.makkah, PrefHelper.getAdhanEnabled(context, SalahName.Fajr));

        View ishaRow = controller.get().findViewById(R.id.setnotifications_isha_row);
        ((CheckBox) ishaRow.findViewById(R.id.setnotifications_row_reminderCheck)).performClick();
        // Enabling the Isha reminder stores the default of 30 minutes; picking index 3 gives 60,
        // which is saved by the time of the pause. Fajr's untouched reminder reads -1.
        assertEquals(30, PrefHelper.getReminderMinutes(context, SalahName.Isha));
        ((Spinner) ishaRow.findViewById(R.id.setnotifications_row_reminderTimePicker)).setSelection(3);
        controller.pause();
        assertEquals(60, PrefHelper.getReminderMinutes(context, SalahName.Isha));
        assertEquals(-1, PrefHelper.getReminderMinutes(context, SalahName.Fajr));

        Intent scheduler;
        // Other started services may sit ahead in the queue, so they are drained until
        // NotificationScheduler appears. The loop ends with null if it never appears, which
        // assertNotNull catches.
        do {
            scheduler = shadowOf(context).getNextStartedService();
        } while (scheduler != null && !scheduler.getComponent().getClassName().equals(NotificationScheduler.class.getName()));
        assertNotNull(scheduler);
    }
}
