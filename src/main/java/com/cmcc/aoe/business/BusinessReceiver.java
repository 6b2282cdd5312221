/*
 * Handles the "com.cmcc.aoe.business.report" broadcast. A "key" of "report" sends the collected
 * logs at once. Other keys become a "|"-joined status line saved per app through ReportUploader,
 * and the logs are sent when saving returns 2. Sending reads the indexed logs through
 * ReportLogFile, wraps them in a request and queues it on AoiRuntime's send queue.
 */
package com.cmcc.aoe.business;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiMessageEntry;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.processor.MsgConverter;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BusinessReceiver extends BroadcastReceiver {

	/**
	 * Same external-storage path as BusinessWriter.businessFilePath.
	 */
	public static final String businessFile = Environment
			.getExternalStorageDirectory().getPath() + "/" + "business.txt";

	static String logTag = "BusinessReceiver";

	/**
	 * Shared by every call; gives the 14-digit local timestamp placed second in each report line.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null)
			return;
		Log.showTestInfo(
				logTag,
				"onRecieve:"
						+ (intent.getAction() == null ? "" : intent.getAction()));
		if ("com.cmcc.aoe.business.report".equals(intent.getAction())) {
			// 业务状态上报
			String key = intent
					.getStringExtra("key");
			// 收集日志请求
			if ("report".equals(key)) {
				uploadLogs(context);
				return;
			}
			String value = intent
					.getStringExtra("value");
			String appId = intent
					.getStringExtra("appId");
			String taskId = intent
					.getStringExtra("taskId");
			String msgId = intent
					.getStringExtra("msgId");
			// A missing taskId becomes an empty field, so key "01" gives "01|<time>||<msgId>".
			if (null == taskId) {
				taskId = "";
			}

			try {
				// get account and time;
				String time = dateFormat.format(new Date(System
						.currentTimeMillis()));
				AccountCache accountCache = AccountCache.getInstance(context);
				AppRecord appRecord = accountCache.getRecord(appId);
				String accountNo = "";
				if (appRecord != null) {
					accountNo = appRecord.token;
				}

				String rpData = "";
				// "02", "04" and "06" keep only key and time, "01" adds taskId and msgId, and "03"
				// adds value. "05" and any other key leave rpData empty, so nothing is saved.
				if (key.equals("01") || key.equals("02") || key.equals("06")) {
					if (key.equals("02") || key.equals("06")) {
						rpData = ReportUploader.joinFields(key, time);
					} else {
						rpData = ReportUploader.joinFields(key, time, taskId,
								msgId);
					}
				} else if (key.equals("03")) {
					rpData = ReportUploader.joinFields(key, time, value);
				} else if (key.equals("04")) {
					rpData = ReportUploader.joinFields(key, time);
				} else if (key.equals("05")) {
					// "05" 不产生上报数据
				}

				// Runs before saving, so once the indexed logs reach 4096 bytes they are all
				// deleted and this report starts a new set.
				ReportLogFile.clearIfOverLimit();

				if (rpData != null && rpData.length() > 0) {
					int result = ReportUploader.saveReport(appId, accountNo,
							rpData);
					// 2 means the total passed 2048 bytes or saving threw, so the logs gathered so
					// far are sent.
					if (result == 2) {
						uploadLogs(context);
					}
				}

			} catch (Exception e) {
				Log.showTestInfo(logTag, "formatUploadData Exception:"
						+ e.getMessage());
			}
			return;
		}
	}

	/**
	 * Sends nothing when no indexed log holds data. The queued entry takes "99" as its msgId,
	 * matching the request's seq.
	 */
	private static void uploadLogs(Context context) {
		String logs = ReportLogFile.readAllLogs();
		if (logs == null || "".equals(logs))
			return;
		AoeRequest aoeRequest = new AoeRequest();
		// 日志上报msgId为99
		aoeRequest.seq = "99";
		aoeRequest.appId = "999999999998";
		aoeRequest.content = logs.getBytes();
		aoeRequest.type = "log";
		aoeRequest.expireTime = AoeUtil.getExpireTime();
		aoeRequest.packageName = AoeUtil.getCurrentPackageName(context);

		AoiMessageEntry aoiMessageEntry = new AoiMessageEntry();
		aoiMessageEntry.msgId = aoeRequest.seq;
		aoiMessageEntry.expireTime = aoeRequest.expireTime;
		aoiMessageEntry.payload = aoeRequest;
		aoiMessageEntry.message = MsgConverter.buildMessage(aoeRequest, context);
		AoiRuntime.sendQueue.enqueue(aoiMessageEntry);
		// Done only while the gateway data connection is not open and a network is present; the
		// two calls leave NETWORK_AVAILABLE as the final state.
		if (AoiRuntime.aoiHandler.getStatus().getServiceState() != AoeState.AOI_GW_DATA_CONNECTION_OPEN
				&& NetworkUtil.isNetworkAvailable(context)) {
			Log.showTestInfo(logTag, "setnet------ netstate ");
			AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_NOT_AVAILABLE);
			AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
		}

	}

}
