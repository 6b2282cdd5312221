/*
 * Handles the confirm button of MessageAlert. It closes the alert and hands the intent's "url"
 * extra to the system DownloadManager. It then saves a "09" status report for the alert's app
 * through ReportUploader, using the account token from AccountCache.
 */
package com.cmcc.aoe.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.cmcc.aoe.business.ReportUploader;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AppRecord;

import java.text.SimpleDateFormat;
import java.util.Date;

final class ConfirmClickListener implements View.OnClickListener {
	
	ConfirmClickListener(MessageAlert alert,Intent intent) {
		this.alert = alert;
		this.intent = intent;
	}

	public final void onClick(View view) {
		alert.finish();
		String url = intent.getStringExtra("url");
		String loadTitle = intent.getStringExtra("loadTitle");
		// Without a url only the toast is shown, so neither a download nor a report happens.
		if (null == url) {
			Toast.makeText(alert, "下载地址错误", Toast.LENGTH_LONG).show();
			return;
		}
		DownloadManager downloadManager = (DownloadManager) alert.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		if (loadTitle != null) {
			request.setTitle(loadTitle);
		}
		downloadManager.enqueue(request);
		
		String appId = alert.appId;
		AppRecord appRecord = AccountCache.getInstance(alert).getRecord(appId);
		
		// Stays empty when AccountCache has no record for appId, and the report is then saved
		// under an empty account.
		String accountNo = "";
		if (appRecord != null) {
			accountNo = appRecord.token;
		}
		
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentTime = format.format(new Date(System.currentTimeMillis()));
		String state = "09";
		
		// Written back onto the alert, so a missing msgId reads as "0" here and afterwards; with
		// taskId "7" the report becomes "09|<time>|7|0".
		if (null == alert.msgId){
			alert.msgId = "0";
		}
		String report = ReportUploader.joinFields(state,currentTime,alert.taskId,alert.msgId);
		if (!"".equals(report)) {
			ReportUploader.saveReport(alert.appId, accountNo, report);
		}	
		
	}

	final Intent intent;
	final MessageAlert alert;
}
