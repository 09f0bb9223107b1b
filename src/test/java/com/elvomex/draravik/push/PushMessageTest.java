package com.elvomex.draravik.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvomex.draravik.MyMosque;
import com.elvomex.draravik.PrefHelper;
import com.elvomex.draravik.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private Notification receive(String message) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
                .setPackage(context.getPackageName());
        context.sendOrderedBroadcast(push, null);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID);
    }

    @Test
    public void anIncomingPushIsANotificationThatOpensMyMosque() {
        Notification notification = receive("Eid prayer at 7:30");
        assertEquals("New message from your mosque", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Eid prayer at 7:30...", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyMosque.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(MyMosque.INTENT_KEY_FORCE_REFRESH, false));
    }

    @Test
    public void aPushIsTitledWithTheMosqueMyMosqueDownloaded() {
        PrefHelper.setIqamahMasjidId(context, 1);
        final MyMosque mosque = Robolectric.buildActivity(MyMosque.class).setup().get();
        ServerRule.await(() -> "Masjid Al-Noor".equals(mosque.getSupportActionBar().getTitle()));
        assertEquals("Masjid Al-Noor", receive("Iftar tonight").extras.getString(Notification.EXTRA_TITLE));
    }
}
