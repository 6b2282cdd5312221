package com.cmcc.aoe.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs every package that runs a service with this class name, since several apps can embed the
 * same service.
 */
final class RunningServiceChecker implements Runnable {
    final Context context;

    RunningServiceChecker(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // At most 200 running services are examined. Newer Android versions return only the
        // caller's own services here.
        List runingServices = ((ActivityManager) context.getSystemService("activity"))
                .getRunningServices(200);

        List lst = new ArrayList();

        for (ActivityManager.RunningServiceInfo runningServiceInfo : (List<ActivityManager.RunningServiceInfo>) runingServices) {
            ActivityManager.RunningServiceInfo srvInfo = runningServiceInfo;
            if (srvInfo.service.getClassName().equals("com.cmcc.aoe.AoeService")) {
                lst.add(srvInfo.service.getPackageName());
            }
        }

        for (int i = 0; i < lst.size(); i++) {
            Log.showTestInfo("Util", "runaoe:" + (String) lst.get(i));
        }
    }
}
