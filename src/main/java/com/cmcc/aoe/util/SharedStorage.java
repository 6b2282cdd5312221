package com.cmcc.aoe.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Values shared by every app on the phone that embeds the SDK (the public local id, the DNS
 * numbers, the highest SDK version), kept in Settings.System. A write fails, and answers false,
 * where the system refuses it (no WRITE_SETTINGS); callers then fall back to their own "aoe_sp".
 */
public final class SharedStorage {

    public static boolean putString(Context context, String key, String value) {
        try {
            return Settings.System.putString(context.getContentResolver(), key, value);
        } catch (RuntimeException e) {
            Log.showTestInfo("SharedStorage", "put " + key + " refused: " + e);
            return false;
        }
    }

    /** Returns null when the key was never written. */
    public static String getString(Context context, String key) {
        return Settings.System.getString(context.getContentResolver(), key);
    }

    public static boolean putInt(Context context, String key, int value) {
        try {
            return Settings.System.putInt(context.getContentResolver(), key, value);
        } catch (RuntimeException e) {
            Log.showTestInfo("SharedStorage", "put " + key + " refused: " + e);
            return false;
        }
    }

    /** Returns 0 when the key was never written. */
    public static int getInt(Context context, String key) {
        return Settings.System.getInt(context.getContentResolver(), key, 0);
    }
}
