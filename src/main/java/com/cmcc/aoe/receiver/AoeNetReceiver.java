/*
 * Receives connectivity change broadcasts, logs the active network type and asks AoeUtil to wake
 * the AOE services, passing the broadcast action along.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

/**
 * 监听网络变化的广播接收器
 *
 */
public class AoeNetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.showTestInfo("AoeNetReceiver", "on Receive network change,action is: "+action+","+context.getPackageName());
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Log.showTestInfo("AoeNetReceiver", "on Receive network change,action is "+action);
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null means there is no active network. Only the log is skipped in that case, and the
            // services are still woken below.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                int type = info.getType();
                // Only Wi-Fi and mobile are logged; any other network type falls through without a
                // log line.
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:
                        Log.showTestInfo("NetworkUtil", "Network current type is wifi");
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        Log.showTestInfo("NetworkUtil", "Network current type is moblie");
                        break;
                }
            }

            // Runs on every connectivity change, whether the network came up or went down.
            AoeUtil.wakeAoeServices(context,action);
        }
    }
}
