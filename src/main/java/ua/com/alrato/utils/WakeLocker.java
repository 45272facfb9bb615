/*
 * Holds at most one screen wake lock in a static field: acquire drops any earlier lock before
 * taking a new one that turns the screen on, and release can be called any number of times.
 */
package ua.com.alrato.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen up for a notice.
 */
public class WakeLocker {
    private static PowerManager.WakeLock sWakeLock;

    public static void acquire(Context context) {
        release();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "bibi:WakeLock");
        sWakeLock.acquire();
    }

    public static void release() {
        if (sWakeLock != null && sWakeLock.isHeld()) {
            sWakeLock.release();
        }
        // The field is cleared even when the lock was no longer held.
        sWakeLock = null;
    }
}
