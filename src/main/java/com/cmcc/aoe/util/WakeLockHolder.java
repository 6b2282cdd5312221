package com.cmcc.aoe.util;

import android.content.Context;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * The device's CPU wake lock, which AoiGwConnection creates and holds while it writes, and the
 * device's own id (ANDROID_ID) that the local id is made from.
 */
public final class WakeLockHolder {

    public static PowerManager.WakeLock wakeLock;

    /** Returns null when the device has no ANDROID_ID. */
    public static String get(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Only a held lock is released. The field is cleared only after a successful release, so a
     * lock that is not held stays referenced.
     */
    public static void release() {
        if (wakeLock != null) {
            Log.d("WakeLockHolder", "release wake lock");
            if (wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                    wakeLock = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
