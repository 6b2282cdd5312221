/*
 * Waits on its own thread until a tracked request expires, then checks whether that request is
 * still pending in ActionTracker. If it is, the request is marked and the shared service state
 * moves to the matching timeout state. run reads the aoeTask field as its first step, so aoeTask
 * must be assigned before start() is called.
 */
package com.cmcc.aoe.gateway;

import android.content.Context;

import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.util.Log;

/**
 * 超时检查线程
 *
 */
public final class TimeoutChecker extends Thread {

    private Context context;
    /**
     * The request being timed. Its expireTime is an absolute time in milliseconds held as a
     * decimal string, and its type selects which timeout state applies.
     */
    AoeRequest aoeTask;

    public  TimeoutChecker(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // Time left until expiry. For example, an expireTime 30000 ms past the current time gives
        // a 30-second sleep, while a past expiry gives zero or less and the check is skipped.
        long sleepTime = Long.parseLong(aoeTask.expireTime)
                - System.currentTimeMillis();
        Log.w("TimeoutChecker", "CheckThread sleep time is " + sleepTime
                + " AoeTask type is:" + aoeTask.type);
        if (sleepTime > 0) {
            try {
                // An interrupt ends the thread without marking anything or changing state.
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            // A null result means no request of this type is pending any more, and nothing is
            // changed.
            AoeRequest at =ActionTracker.getInstance(context).get(aoeTask.type);
            if (at == null) {
                Log.w("TimeoutChecker", "CheckThread no time out AoeTask type is:" + aoeTask.type);
                return;
            }
            String type = at.type;
            ActionTracker.getInstance(context).mark(type);
            if ("dnsreg".equals(type)) {
                AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_DNS_REG_TIMEOUT);
                Log.showTestInfo("TimeoutChecker", "AOI_DNS_REGING time out");
            } else if ("passkeyreg".equals(type)) {
                AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_PASSKEY_GET_TIMEOUT);
                Log.showTestInfo("TimeoutChecker", "AOI_PASSKEY_GETTING time out");
            } else if ("reg".equals(type)) {
                // The reg timeout is not applied once the gateway data connection is open, so a
                // registration that finished during the wait is kept. Any other type is marked but
                // its state is left unchanged.
                if (AoiRuntime.aoiHandler.getStatus().getServiceState() != AoeState.AOI_GW_DATA_CONNECTION_OPEN) {
                    AoiRuntime.aoiHandler
                            .setServiceState(AoeState.AOI_GW_REG_TIMEOUT);
                }
                Log.showTestInfo("TimeoutChecker", "All reg time out");
            } else if ("heart".equals(type)) {
                // A heartbeat timeout applies only while the connection is open, and it moves the
                // state back to the registration timeout state.
                if (AoiRuntime.aoiHandler.getStatus().getServiceState() == AoeState.AOI_GW_DATA_CONNECTION_OPEN) {
                    AoiRuntime.aoiHandler
                            .setServiceState(AoeState.AOI_GW_REG_TIMEOUT);
                }
                Log.showTestInfo("TimeoutChecker", "Heart time out");
            }
        } else {
            Log.w("TimeoutChecker", "CheckThread sleep time < 0 ");
        }
    }
}
