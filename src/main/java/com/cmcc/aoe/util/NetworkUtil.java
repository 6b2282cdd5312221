package com.cmcc.aoe.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network, as ConnectivityManager reports it.
 */
public final class NetworkUtil {

    /** Returns null when there is no active network. */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The active network's type name ("WIFI", "MOBILE"), or "" when there is none. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info == null ? "" : info.getTypeName();
    }
}
