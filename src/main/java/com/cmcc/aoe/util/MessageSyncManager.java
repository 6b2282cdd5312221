/*
 * Both methods look up the app's record in AccountCache by app id. getToken returns the record's
 * token, and syncMessage stamps a message's state with the current time and saves it as a business
 * report under that token.
 */
package com.cmcc.aoe.util;

import android.content.Context;

import com.cmcc.aoe.business.BusinessReceiver;
import com.cmcc.aoe.business.ReportUploader;
import com.cmcc.aoe.data.MessageInfo;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AppRecord;

import java.util.Date;

public final class MessageSyncManager {

	/**
	 * 功 能: 获取应用注册得到的token, 未注册时返回 null. <br>
	 */
	public static String getToken(Context context, String appId) {
		AppRecord appRecord = AccountCache.getInstance(context).getRecord(appId);
		return appRecord == null ? null : appRecord.token;
	}

	/**
	 * 功 能: 把消息状态写入业务上报日志, 日志随LOG上报到服务器. <br>
	 */
	public static void syncMessage(Context context, MessageInfo info) {
		AppRecord appRecord = AccountCache.getInstance(context).getRecord(info.appId);
		// An app with no record is still reported, with an empty account field.
		String accountNo = "";
		if (appRecord != null) {
			accountNo = appRecord.token;
		}
		// 与业务上报使用同一时间格式
		String time = BusinessReceiver.dateFormat.format(new Date());
		ReportUploader.saveReport(info.appId, accountNo,
				ReportUploader.joinFields(info.state, time, info.taskId, info.msgId));
	}
}
