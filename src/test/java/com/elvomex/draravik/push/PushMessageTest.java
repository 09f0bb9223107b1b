package com.elvomex.draravik.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.draravik.apiv2.DraraVikApiV2;
import com.elvomex.draravik.MyMosque;
import com.elvomex.draravik.PrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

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
    public void anIncomingPushIsANotificationThatOpensMyMosque() throws Exception {
        Notification notification = receive("Eid prayer at 7:30");
        assertEquals("New message from your mosque", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Eid prayer at 7:30...", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MyMosque.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra(MyMosque.INTENT_KEY_FORCE_REFRESH, false));

        // With My Mosque's last answer for the user's mosque in the cache, the title is its name.
        PrefHelper.setIqamahMasjidId(context, 7);
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 1024 * 1024);
        cache.initialize();
        Cache.Entry entry = new Cache.Entry();
        entry.data = "{\"masjid\":{\"id\":7,\"name\":\"Masjid Al-Huda\",\"latitude\":1,\"longitude\":2}}".getBytes("UTF-8");
        cache.put(DraraVikApiV2.getMonthlyTimingsUrl(7), entry);
        assertEquals("Masjid Al-Huda", receive("Iftar tonight").extras.getString(Notification.EXTRA_TITLE));
    }
}
