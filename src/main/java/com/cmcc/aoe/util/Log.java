/*
 * Every android.util.Log call here is gated on one static flag. v, d, i, w, e and showTestInfo
 * write only while debug is true, and mustPrint writes at info level whatever the flag says.
 */
package com.cmcc.aoe.util;

/**
 * The SDK's log, over android.util.Log. Only mustPrint writes while debug is off (the default;
 * AoeService turns it on from the "Debug" flag in "aoe_sp").
 */
public final class Log {

    /**
     * Shared by every caller in the process, so setDebug switches logging for all tags at once.
     */
    private static boolean debug = false;

    public static boolean isDebugOpen() {
        return debug;
    }

    public static void setDebug(boolean open) {
        debug = open;
    }

    /**
     * Not gated, so this line reaches logcat even while debug is off.
     */
    public static void mustPrint(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    /**
     * Behaves exactly like i: info level, and written only while debug is on.
     */
    public static void showTestInfo(String tag, String msg) {
        if (debug) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (debug) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (debug) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (debug) {
            android.util.Log.e(tag, msg);
        }
    }

    /**
     * The throwable's stack trace is logged with the message, still only while debug is on.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (debug) {
            android.util.Log.e(tag, msg, tr);
        }
    }
}
