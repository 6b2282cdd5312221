/*
 * Turns system and service broadcasts into state changes of the shared AoiRuntime.aoiHandler. Each
 * action string picks an independent branch: SMS reconnection, heartbeat and all-registration
 * timeouts, sleep end, the per-minute clock tick and a stop request. Most branches read a package
 * name from the intent, but a mismatch is only logged and the branch still runs. The one exception
 * is the stop request, which needs a match.
 */
package com.cmcc.aoe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.business.ReportLogFile;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.gateway.AoiGwConnection;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;

final class AoeReceiver extends BroadcastReceiver {
	final AoeService service;
    AoeReceiver(AoeService service){
        this.service = service;
    }
    public final void onReceive(Context context, Intent intent) {
        // Every broadcast is dropped only when the network-state setting is "n" and readAoiInit
        // returns 0. Any other setting, or a recorded init, lets processing continue.
        String s =   AoeUtil.getAoeNetworkState(context);
        if("n".equals(s)){
            if (AoiPushSetting.readAoiInit(context) == 0) {//判断是否已经初始化
                Log.showTestInfo("AoeService", "AndroidManifest aoe_network_state config==="+AoeUtil.getAoeNetworkState(context));
                Log.showTestInfo("AoeService", "AndroidManifest aoe_network_state is disabled...");
                return;
            }
        }

        String action = intent.getAction();

        // While the gateway data connection is open or registration is in progress, the SMS wakeup
        // only logs. Otherwise the state is reset from current connectivity to NETWORK_AVAILABLE
        // or NETWORK_NOT_AVAILABLE.
        if ("com.synolor.aoe.sms.reconnection".equals(action)) {
            Log.showTestInfo("AoeService", "Receive SMS reconnection action");
            if (AoiRuntime.aoiHandler.getStatus().getServiceState() == AoeState.AOI_GW_DATA_CONNECTION_OPEN) {
                Log.showTestInfo("SMSWakeupReceiver", "prepare to write wakeup time to report...");
                Log.showTestInfo("AoeService", "===DATA_SMS_RECEIVED---==isopen");
            } else if(AoiRuntime.aoiHandler.getStatus().getServiceState() == AoeState.AOI_GW_REGING){
                Log.showTestInfo("AoeService", "datasms receive ,bstate:" + AoiRuntime.aoiHandler.getStatus().getServiceState());
            }else{
                if (NetworkUtil.isNetworkAvailable(service.appContext)) {
                    Log.showTestInfo("AoeService", "Receive SMS reconnection,network is available");
                    AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
                } else {
                    Log.showTestInfo("AoeService", "Receive SMS reconnection,network is unavailable");
                    AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_NOT_AVAILABLE);
                }
            }
        }

        if ("com.synolor.aoe.prod.wakeupsys.timeout".equals(action)) {
            Log.showTestInfo("AoeService", "Receive the heartbeat timeout");
            String alarmTag = intent.getStringExtra("com.synolor.aoe.prod.wakeupsys.timeout");
            String packname = intent.getStringExtra("com.synolor.aoe.bundlekey.packname");
            if(!service.getPackageName().equals(packname)){
                Log.showTestInfo("AoeService", "warn errorpack:" + packname);
            }
            // The connection's scheduled timeout is cancelled and the tag marked only when
            // ActionTracker holds an entry for this alarm tag. State moves to AOI_GW_REG_TIMEOUT
            // even when the tag is unknown.
            if(ActionTracker.getInstance(service.appContext).get(alarmTag)!=null){
                AoiGwConnection.current.alarmScheduler.cancelTimeout();
                ActionTracker.getInstance(service.appContext).mark(alarmTag);
            }
            AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_GW_REG_TIMEOUT);
        }
        // All three sleep-end actions share one outcome: state becomes NETWORK_AVAILABLE whatever
        // it was before.
        if("com.synolor.aoe.dns.sleep".equals(action) || "com.synolor.aoe.pass.sleep".equals(action) || "com.synolor.aoe.nocard.sleep.closed".equals(action)){
            Log.showTestInfo("AoeService", "Receive sleep close action");
            String packname = intent.getStringExtra("com.synolor.aoe.bundlekey.packname");
            if(!service.getPackageName().equals(packname)){
                Log.showTestInfo("AoeService", "warn sleep pack errr:" + packname);
            }
            AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);

        }
        if ("com.synolor.aoe.prod.wakeupsys.allregtimeout".equals(action)) {
            Log.showTestInfo("AoeService", "Receive All Reg timeout");
            String alarmTag = intent.getStringExtra("com.synolor.aoe.prod.wakeupsys.allregtimeout");
            String packname = intent.getStringExtra("com.synolor.aoe.bundlekey.packname");
            if(!service.getPackageName().equals(packname)){
                Log.showTestInfo("AoeService", "warn timeout pack:" + packname);
            }
            // Unlike the heartbeat timeout, state changes here only when the alarm tag is tracked
            // and the gateway data connection is not already open. An unknown tag therefore leaves
            // state untouched.
            if(ActionTracker.getInstance(service.appContext).get(alarmTag)!=null){
                ActionTracker.getInstance(service.appContext).mark(alarmTag);
                //Mannualy trigger reg timeout
                if(AoiRuntime.aoiHandler.getStatus().getServiceState()!=AoeState.AOI_GW_DATA_CONNECTION_OPEN){
                    AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_GW_REG_TIMEOUT);
                }
            }

        }

        // TIME_TICK arrives once a minute, so cleanup runs on the single tick where the hour
        // equals either base interval and the minute equals startOffset. For example, with
        // baseIntervalA 3, baseIntervalB 15 and startOffset 0, it runs at 03:00 and 15:00.
        if ("android.intent.action.TIME_TICK".equals(action)) {
            service.time.setToNow();
            int hour = service.time.hour;
            int minute = service.time.minute;
            if ((hour == AoeService.baseIntervalA || hour == AoeService.baseIntervalB) && minute == AoeService.startOffset) {
                ReportLogFile.clearIfOverLimit();
            }
        }
        if("com.synolor.aoe.sendMessage".equals(action)){
        }
        if("com.aoe.action.TO_STOP_AOESERVICE".equals(action)){
        	String packname = intent.getStringExtra("aoe_close_target_package");
            // The service stops itself only when the target package equals its own package name. A
            // missing or different package is just logged.
            if(service.getPackageName().equals(packname)){
                Log.showTestInfo("AoeService", "stopself:"+service.getPackageName());
                service.stopSelf();
            }else{
                Log.showTestInfo("AoeService", "warnstop:"+packname);
            }

        }
    }
}
