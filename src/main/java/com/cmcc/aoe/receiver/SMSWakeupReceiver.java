/*
 * Handles an incoming SMS broadcast in two phases. For the data-SMS action, it decodes the message
 * text from Base32 into an app ID and saves a report of type "04", stamped with the current time,
 * under that app's cached token. Whatever the action, it then decides which apps to wake. If some
 * package already runs the service, it broadcasts a reconnection intent and, when the AOE config
 * check passes, rebinds the apps from getApps(false). Otherwise, only with a network, it wakes
 * those apps, syncs the app list and rebinds either the first app from getApps(true) or the
 * current package, and it ends by aborting the broadcast.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcc.aoe.business.ReportUploader;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AoeAppInfo;
import com.cmcc.aoe.storage.AoeInstalledAppFinder;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.push.Base32;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SMSWakeupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String appID = null;
		
		String pinfo=",p:"+android.os.Process.myPid();
		Log.showTestInfo("SMSWakeupReciever",
				"on receive wake up message SMS port = 16860"+pinfo+","+context.getPackageName());
		if (!"android.intent.action.DATA_SMS_RECEIVED".equals(intent.getAction())) {
			Log.showTestInfo("SMSWakeupReciever", "ingnore handdata");
		} else {
			
			String smsData = SmsUtil.extractSmsText(intent);
			if (!TextUtils.isEmpty(smsData)) {
				try {
					// Only UnsupportedEncodingException is caught below, so any other decoding
					// failure propagates out of onReceive.
					appID = Base32.decodeBase32(smsData);
					
					Log.showTestInfo("SMSWakeupReciever", "ap:" +
							appID);
					AppRecord appRec = AccountCache.getInstance(context).getRecord(
							appID);
					// With no cached record for the decoded app ID, the report is still saved,
					// with an empty token.
					String token = "";
					if (null != appRec) {
						token = appRec.token;
					}
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					String dateString = format.format(new Date(System
							.currentTimeMillis()));
					String report = ReportUploader.joinFields(
							"04",
							dateString);
					// joinFields can yield an empty string, and in that case no report is stored.
					if (!"".equals(report)) {
						ReportUploader.saveReport(appID, token, report);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.showTestInfo("SMSWakeupReciever",
							"SMS Wakeup Data is parse error...");
				}
			}
		}
		// Computed before the branch but read only when a service package is already running.
		boolean isPrivilege=AoeUtil.checkAoeConfig(context);
		if (!TextUtils.isEmpty(AoeUtil.getRunningServicePackage(context))){
			 Log.showTestInfo("SMSWakeupReciever", "=====hasrun=public");
			 Intent refreshintent = new Intent("com.synolor.aoe.sms.reconnection");
				// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, so on newer devices apps in
				// the stopped state also receive the reconnection broadcast.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
					refreshintent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				context.sendBroadcast(refreshintent);
			if(isPrivilege){
				 Log.showTestInfo("SMSWakeupReciever", "======curprivete:"+context.getPackageName());
				wakePrivateApps(context);
			}else{
				 Log.showTestInfo("SMSWakeupReciever", "======noprivete:"+context.getPackageName());
			}
			
		} else {
			// Without a network nothing is woken or rebound; only the log line and abortBroadcast
			// follow.
			if (NetworkUtil.isNetworkAvailable(context)) {
				wakePrivateApps(context);
				Log.showTestInfo("SMSWakeupReciever",
						"Network availble,check Service..");
				AoeUtil.syncAllApps(context);
				List<AoeAppInfo> infos = AoeInstalledAppFinder.getInstance(
						context).getApps(true); // 仅需唤醒一个公版
				if (infos.size() <= 0) {
					Log.showTestInfo("SMSWakeupReciever",
							"warn=== why？ignore118 ");
				} else {
					AoeAppInfo appInfo = infos.get(0);
					String curapp =AoeUtil.getCurrentPackageName(context);
					// The current package is the first listed app, so it is rebound only if both
					// the gateway info and the passkey are stored; a missing one returns early and
					// skips abortBroadcast below.
					if (appInfo.packageName.equals(curapp)) {
						// ====this is public app
						if (AoiPushSetting.readAoiGwInfo(context) == null) {
							Log.showTestInfo("SMSWakeupReciever", " gwinfo null");
							return;
						} else if (AoiPushSetting.readAoiGwPasskey(context) == null) {
							Log.showTestInfo("SMSWakeupReciever", " gwpassinfo null");
							return;
						} else {
							AoeUtil.sendRebindBroadcast(context,
									appInfo.packageName, "smswakepuk01");
						}
					} else {
						Log.showTestInfo("SMSWakeupReciever",
								"towakeup=== ignore117 ");
						// The first listed app is another package, so the current package is
						// rebound instead, tagged "smswakepuk02".
						AoeUtil.sendRebindBroadcast(context,
								context.getPackageName(), "smswakepuk02");
					}
				}
			} else {
				Log.showTestInfo("SMSWakeupReciever", "Network is no,ingnore");
			}
		}
		// For an ordered broadcast, this stops delivery to lower-priority receivers; every path
		// reaches it except the two early returns above.
		abortBroadcast();
		
	}

	/**
	 * Sends one rebind broadcast tagged "smswakeprivate" to each app returned by getApps(false);
	 * an empty list sends nothing.
	 */
	private static void wakePrivateApps(Context context) {
		
		List<AoeAppInfo> privates = AoeInstalledAppFinder.getInstance(
				context).getApps(false);
		for (int i = 0; i < privates.size(); i++) {
			AoeAppInfo appinfo = privates.get(i);
			AoeUtil.sendRebindBroadcast(context,
					appinfo.packageName, "smswakeprivate");
		}
	}
}
