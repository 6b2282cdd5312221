/*
 * Handles a tapped push notification whose broadcast carries an appId and an action containing
 * "com.synolor.receiver.appid". It first broadcasts a click report. It then opens what pushType
 * asks for, compared against the PushNotifier TYPE_ constants: this app's launcher activity, a URL
 * in a viewer, an activity of a given package, the MessageAlert dialog, or a given page with an
 * action and params. The two component branches check canStartFromPush and fall back to the
 * add_html_url_bundle URL when starting fails.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.cmcc.aoe.activity.MessageAlert;
import com.cmcc.aoe.business.ReportState;
import com.cmcc.aoe.push.PushNotifier;
import com.cmcc.aoe.util.Log;

import java.util.Date;

public class NotifyCationReceiver extends BroadcastReceiver {
    private String tag = "NotifyCationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without an appId extra goes to the warning log at the end, and nothing is
        // reported or opened.
        if (intent != null && intent.getStringExtra("appId") != null) {
            String act = intent.getAction();
            if (TextUtils.isEmpty(act)
                    || !act.contains("com.synolor.receiver.appid")) {
                return;
            }
            Log.showTestInfo(tag,"act:" + act);

            // A missing pushType reads as 0. If that matches none of the type constants, only the
            // report below is sent.
            int type = intent.getIntExtra("pushType", 0);
            String appId = intent.getStringExtra("appId");
            String taskId = intent.getStringExtra("taskId");
            String msgid = intent.getStringExtra("msgId");
            String dateTime = ReportState.dateFormat.format(new Date(System
                    .currentTimeMillis()));
            // The report broadcast carries key "01" and the current time formatted by
            // ReportState.dateFormat. It is sent before any screen opens, so the click is reported
            // whichever branch runs.
            Intent broadIntent = new Intent("com.cmcc.aoe.business.report");
            broadIntent.putExtra("key", "01");
            broadIntent.putExtra("appId", appId);
            broadIntent.putExtra("taskId", taskId);
            broadIntent.putExtra("msgId", msgid);
            if (dateTime != null) {
                broadIntent.putExtra("value", dateTime);
            }
            context.sendBroadcast(broadIntent);

            Log.showTestInfo(
                    tag, "type is:" + type + ",msgid:" + msgid
                            + ",taskid:" + taskId);
            if (type == PushNotifier.TYPE_NOTICE.intValue()) {
                Intent mainIntent = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(mainIntent);
                return;
            }

            if (type == PushNotifier.TYPE_URL.intValue()) {
                // The url extra is parsed as given and shown with ACTION_VIEW. NEW_TASK is needed
                // because a receiver's context has no activity task to start into.
                Uri uri = Uri.parse(intent.getStringExtra("url"));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
                return;
            }

            if (type == PushNotifier.TYPE_OPEN_APP.intValue()) {
                try {
                    String clsName = intent.getStringExtra("url");
                    String pkg = intent.getStringExtra("package");
                    // In this branch the url extra holds the activity class name and the package
                    // extra holds its package.
                    ComponentName cn = new ComponentName(pkg, clsName);
                    // A rejected component and any other failure here land in the catch, for
                    // example NameNotFoundException for an unknown activity. The catch then opens
                    // add_html_url_bundle when that extra is non-empty.
                    if (!canStartFromPush(context, cn)) {
                        throw new SecurityException("component not exported: " + cn);
                    }
                    Intent it = new Intent();
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.setComponent(cn);
                    context.startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.showTestInfo(tag,
                            "===warn conifg openUI:"
                                    + e.getMessage());
                    String appendurl = intent
                            .getStringExtra("add_html_url_bundle");
                    if (!TextUtils.isEmpty(appendurl)) {
                        Uri uri = Uri.parse(appendurl);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(it);
                    } else {
                        Log.showTestInfo(tag, "===warn config appendurl null");
                    }
                }
                return;

            }

            if (type == PushNotifier.TYPE_DIALOG.intValue()) {
                Intent it = new Intent();
                // MULTIPLE_TASK together with NEW_TASK starts each dialog push in a task of its
                // own instead of bringing an existing MessageAlert task forward.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                it.setClass(context, MessageAlert.class);
                // The dialog texts, button labels and the three ids are passed on to MessageAlert
                // unchanged.
                it.putExtra("url", intent.getStringExtra("url"));
                it.putExtra("dialogTitle", intent.getStringExtra("dialogTitle"));
                it.putExtra("dialogMsg", intent.getStringExtra("dialogMsg"));
                it.putExtra("loadTitle", intent.getStringExtra("loadTitle"));
                it.putExtra("leftButton", intent.getStringExtra("leftButton"));
                it.putExtra("rightButton", intent.getStringExtra("rightButton"));
                it.putExtra("taskId", taskId);
                it.putExtra("msgId", msgid);
                it.putExtra("appId", appId);
                context.startActivity(it);
                return;
            }

            if (type == PushNotifier.TYPE_OPEN_PAGE.intValue()) {//打开应用指定页面
                try {
                    String clsName = intent.getStringExtra("url");
                    // Here the package comes from pkg_name, not from package as in the open-app
                    // branch. url_action becomes the intent action, and a null value leaves the
                    // action unset.
                    String pkg = intent.getStringExtra("pkg_name");
                    String params =  intent.getStringExtra("params");
                    String url_action =  intent.getStringExtra("url_action");
                    ComponentName cn = new ComponentName(pkg, clsName);
                    if (!canStartFromPush(context, cn)) {
                        throw new SecurityException("component not exported: " + cn);
                    }
                    Intent it = new Intent();
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // params is added only when it is non-empty, so an empty string never reaches
                    // the target activity.
                    if(!TextUtils.isEmpty(params)){
                        it.putExtra("params", params);
                    }
                    it.setAction(url_action);
                    it.setComponent(cn);
                    context.startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.showTestInfo(tag,
                            "===warn conifg openUI:"
                                    + e.getMessage());
                    String appendurl = intent
                            .getStringExtra("add_html_url_bundle");
                    if (!TextUtils.isEmpty(appendurl)) {
                        Uri uri = Uri.parse(appendurl);
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(it);
                    } else {
                        Log.showTestInfo(tag, "===warn config appendurl null");
                    }
                }
                return;

            }
        } else {
            Log.showTestInfo(tag," warn return ");
        }
    }

    /**
     * Activities of other packages pass without a check, while an activity of this app's own
     * package must be declared exported. For example, a push naming an unexported activity of this
     * app gets false, and the caller throws SecurityException to reach its fallback. An activity
     * name the package manager does not know throws NameNotFoundException from getActivityInfo.
     */
    private static boolean canStartFromPush(Context context, ComponentName cn)
            throws PackageManager.NameNotFoundException {
        if (!context.getPackageName().equals(cn.getPackageName())) {
            return true;
        }
        ActivityInfo info = context.getPackageManager().getActivityInfo(cn, 0);
        return info.exported;
    }

}
