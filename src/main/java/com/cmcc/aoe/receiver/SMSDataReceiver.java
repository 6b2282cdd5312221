/*
 * Turns an incoming SMS into a notification for this app. The PDUs are decoded, their user data is
 * joined as UTF-8 text, and the text is split on "|" into appid, msgid, content, date, type and an
 * optional url. When the appid matches AoeUtil.getAppId, a notification is posted whose tap
 * broadcasts com.aoe.action.SMSNotify, and a report with key "07" is saved through ReportUploader.
 */
package com.cmcc.aoe.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.cmcc.aoe.business.ReportUploader;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSDataReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            Log.showTestInfo("SMSDataReceiver", "on Receiveerrr");
            return;
        }
        Log.showTestInfo("SMSDataReceiver", "on Receive:" + intent.toString() + "," + context.getPackageName());
        processSms(context, intent);
    }

    private static void processSms(Context context, Intent intent) {
        Object[] objs = (Object[]) intent.getSerializableExtra("pdus");
        SmsMessage[] messages;
        byte[][] pdus = new byte[objs.length][];
        for (int i = 0; i < objs.length; i++) {
            pdus[i] = (byte[]) objs[i];
        }
        messages = new SmsMessage[pdus.length];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = SmsMessage.createFromPdu(pdus[i]);
        }
        String userData = null;
        for (int i = 0; i < messages.length; i++) {
            // A part whose user data cannot be read is logged and skipped. userData stays null
            // only when no part was read at all, which ends processing.
            try {
                // the parts of a long message are joined in order
                userData = (userData == null ? "" : userData) + new String(messages[i].getUserData(), "UTF-8");
                Log.showTestInfo("SMSDataReceiver", "SMS UserData is:" + userData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (userData == null) {
            return;
        }
        String appid = null;
        String msgid = null;
        String content = null;
        String date = null;
        String type = null;
        String url = null;
        // split takes a regular expression, so the pipe is escaped. For example,
        // "A1|M7|Hi|Today|2" gives five fields with url left null, while four fields or fewer
        // leave appid null so only the error log runs.
        String[] sms_content = userData.split("\\|");
        if (sms_content == null || sms_content.length <= 4) {

        } else {
            appid = sms_content[0];
            msgid = sms_content[1];
            content = sms_content[2];
            date = sms_content[3];
            type = sms_content[4];
            if (sms_content.length > 5) {
                url = sms_content[5];
            }
        }

        if (appid != null) {
            if (AoeUtil.getAppId(context).equals(appid)) {
                // 显示通知，打开相关活动界面
                Intent notifyIntent = new Intent();
                notifyIntent.setAction("com.aoe.action.SMSNotify");
                notifyIntent.putExtra("appid", appid);
                notifyIntent.putExtra("msgid", msgid);
                notifyIntent.putExtra("type", type);
                notifyIntent.putExtra("url", url);
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                int iconRes = AoeUtil.getAoeIconRes(context, appid);
                Notification notification = new Notification(iconRes, content,
                        System.currentTimeMillis());

                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Tapping the notification sends notifyIntent as a broadcast. FLAG_CANCEL_CURRENT
                // drops any earlier PendingIntent with the same request code, so the new extras
                // take effect.
                notification.setLatestEventInfo(context, content, date,
                        PendingIntent.getBroadcast(context,
                                (int) (Math.random() * 1000), notifyIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT));
                // Random values from 0 to 999 serve as both the request code and the notification
                // id. Successive messages therefore usually get separate notifications instead of
                // replacing one another.
                notificationManager.notify((int) (Math.random() * 1000), notification);

                // The package name stays empty when AccountCache holds no AppRecord for the appid.
                String packageName = "";
                AppRecord record = AccountCache.getInstance(context).getRecord(appid);
                if (record != null) {
                    packageName = record.packageName;
                }

                // The time is written as fourteen digits, from year down to second. It is joined
                // with "07" and msgid, and an empty result from joinFields skips saving.
                String curTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(
                        System.currentTimeMillis()));
                String value = ReportUploader.joinFields("07", curTime,
                        msgid);
                if (!"".equals(value)) {
                    ReportUploader.saveReport(appid, packageName, value);
                }

            } else {
                Log.showTestInfo("SMSDataReceiver", "appid nomatch:" + appid);
                return;
            }
        } else {
            Log.showTestInfo("SMSDataReceiver", "appid errr:"+appid);
        }
    }

}
