/*
 * Handles the tap on a notification built by SMSDataReceiver. For type "3" it opens the url in a
 * viewer, and for any other type it starts this app's launcher activity. It then saves a report
 * with key "08", the current time and the msgid through ReportUploader, and any exception is
 * caught and logged.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cmcc.aoe.business.ReportUploader;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSNotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            if ("com.aoe.action.SMSNotify".equals(intent.getAction())) {
                Log.showTestInfo("SMSWakeupReciever", "on Receive SMSNotify action"+context.getPackageName());
                String appid = intent.getStringExtra("appid");
                String msgid = intent.getStringExtra("msgid");
                String type = intent.getStringExtra("type");
                String url = intent.getStringExtra("url");

				/*
				 *  type 3:访问url地址，否则打开应用
				 */
                if ("3".equals(type)) {
                    Uri uri = Uri.parse(url);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                } else {
                    Intent launchIntent = context
                            .getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    context.startActivity(launchIntent);
                }

                String packageName = "";
                // The report's package name stays empty when AccountCache holds no record for the
                // appid.
                AppRecord record = AccountCache.getInstance(context).getRecord(appid);
                if(record != null){
                    packageName = record.packageName;
                }

                String curTime = dateFormat.format(new Date(System.currentTimeMillis()));
                // An empty string back from joinFields means there is nothing to save.
                String value = ReportUploader.joinFields("08", curTime,
                        msgid);
                if (!"".equals(value)) {
                    ReportUploader.saveReport(appid, packageName, value);
                }
            }
        }catch(Exception e){
            Log.showTestInfo("SMSWakeupReciever", "Exception:"+e.getMessage());
        }

    }
    /**
     * A shared formatter that writes the report time as fourteen digits, from year down to second.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
}
