/*
 * Keeps at most one wake lock in a static field shared by all callers. acquire releases any lock
 * already held, then creates and acquires a new one that wakes the device and turns the screen on.
 * release frees it and clears the field.
 */
package com.evvano.biblestoryforchildren.push;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        if (wakeLock != null) {
            wakeLock.release();
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        
        // lock combination that wakes up the device and turns the screen on
        int lockType = PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                       PowerManager.FULL_WAKE_LOCK | 
                       PowerManager.ON_AFTER_RELEASE;
        wakeLock = pm.newWakeLock(lockType, "WakeLock");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) {
        	wakeLock.release();
        }
        // Clearing the field means a second release call skips the lock instead of releasing the
        // same lock twice.
        wakeLock = null;
    }
}
