/*
 * Handles two control broadcasts. A wake-up starts BindAoeService with the incoming extras. A
 * close request kills the listed processes on a background thread and sends a stop broadcast for
 * this package. Any other action is only logged.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.BindAoeService;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

/**
 * 关闭、重启服务的广播接收器
 *
 */
public class RebindReceiver extends BroadcastReceiver {
    private final String tag = "RebindReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "onReveive...to start BindAoeService");
        String act = intent.getAction();
        if ("com.aoe.action.WAKEUP_APP_REBIND".equals(act)) {
            try {
                Intent i = new Intent(context, BindAoeService.class);

                if (intent.hasExtra("REBIND")) {
                    Log.d(tag, "start BindAoeService rebind" + context.getPackageName());
                    i.putExtra("REBIND", "REBIND");
                }
                // The incoming extras are copied after the REBIND marker, so an incoming REBIND
                // value replaces "REBIND". The service receives every extra of the wake-up
                // broadcast.
                i.putExtras(intent);
                if (intent.hasExtra("debug_from")) {
                    Log.showTestInfo(tag, "debugfrom:" + intent.getStringExtra("debug_from"));
                }
                Log.d(tag, "start BindAoeService ===cur:" + context.getPackageName());
                context.startService(i);
            } catch (Exception e) {
                Log.d(tag, "errr:" + e.getMessage());
                e.printStackTrace();
            }
        } else if ("com.aoe.action.TO_CLOSE_AOE".equals(act)) {
            Log.showTestInfo(tag, "colosaoe");
            if (intent.hasExtra("debug_from")) {
                Log.showTestInfo(tag, "debugfrom:" + intent.getStringExtra("debug_from"));
            }
            int[] pidArray = intent.getIntArrayExtra("pidarray");
            if (pidArray != null) {
                // The killing runs off the main thread in ProcessKillTask. A missing pidarray
                // extra skips this step, but the stop broadcast below is still sent.
                new Thread(new ProcessKillTask(this, pidArray)).start();
            }
            Intent killintent = new Intent();
            // Names this app's own package as the target to close.
            killintent.putExtra("aoe_close_target_package", context.getPackageName());
            AoeUtil.sendStopAoeBroadcast(context, killintent, "debug-rebind");
        } else {
            Log.showTestInfo(tag, "nohand" + act);
        }
    }
}
