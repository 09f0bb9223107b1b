package com.elvomex.draravik;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the partial wake lock that keeps the device awake from an alarm until the next one is
 * scheduled: AlarmReciever acquires it, NotificationScheduler releases it.
 */
public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquire(Context context) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "draravik:notification");
        wakeLock.acquire();
    }

    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
