/*
 * Runnable that asks ActivityManager for up to 200 running services, collects the package name of
 * each one whose class is exactly com.cmcc.aoe.AoeService, and logs every collected name. Nothing
 * is returned or kept, so log output is its only effect.
 */
package com.cmcc.aoe.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final class RunningServiceChecker implements Runnable {
    final Context context;

    RunningServiceChecker(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        List runningServices = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(200);

        List packageNames = new ArrayList();

        for (ActivityManager.RunningServiceInfo runningServiceInfo : (List<ActivityManager.RunningServiceInfo>) runningServices) {
            // A package appears once for each matching service entry in the list.
            if (runningServiceInfo.service.getClassName().equals("com.cmcc.aoe.AoeService")) {
                packageNames.add(runningServiceInfo.service.getPackageName());
            }
        }

        for (int i = 0; i < packageNames.size(); i++) {
            Log.showTestInfo("Util", "runaoe:" + packageNames.get(i));
        }
    }
}
