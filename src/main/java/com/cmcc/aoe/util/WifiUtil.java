/*
 * Wi-Fi helpers: one releases a shared static WifiLock, one reads the MAC address of the current
 * Wi-Fi connection, and one tells whether the active network is Wi-Fi. The lock sits in a public
 * static field that this class only releases and clears. isWifiConnected relies on getNetworkInfo,
 * which returns null instead of throwing.
 */
package com.cmcc.aoe.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 *
 * The util wifi.
 *
 */
public final class WifiUtil {

    public static WifiManager.WifiLock wifiLock;

    public static void releaseWifiLock() {

        if (wifiLock != null) {
            Log.d("WifiUtil", "release wifi lock");
            // The field is cleared only after a successful release, so a lock that is present but
            // not held stays in the field.
            if (wifiLock.isHeld()) {
                try {
                    wifiLock.release();
                    wifiLock = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getMacAddress(Context context) {
        // Stays null when the WifiManager or its connection info is unavailable.
        String ret = null;
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
        if (null != wifiInfo) {
            ret = wifiInfo.getMacAddress();
        }
        return ret;
    }

    /** @param context The context. @return a value to judge if it is in WIFI. */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);

        if ((networkInfo != null) && networkInfo.isConnected()) {
            // The type name is compared exactly with "WIFI", so a connected mobile network gives
            // false.
            return networkInfo.getTypeName().equals("WIFI");
        } else {
            return false;
        }
    }

    /** @param context The context. @return getActiveNetworkInfo */
    private static NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = cm.getActiveNetworkInfo();
        } catch (Throwable t) {
            Log.e("WifiUtil",
                    "During getNetworkInfo exception occur: "
                            + t.getLocalizedMessage());
        }
        return networkInfo;
    }
}
