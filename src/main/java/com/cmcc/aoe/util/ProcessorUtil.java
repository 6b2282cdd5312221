/*
 * Delivers push-service results to client apps over Android Messengers, and lists keepalive
 * processes. The notification, registration, error and result callbacks resolve the app by appid
 * and look for a Messenger in AoeService.sessionMap, first under the key built from the app record
 * and then under the bare appid. They send a Message whose Bundle carries the fields. When no
 * Messenger is found, notification, registration and result payloads are persisted as an AoiMsg
 * through saveMessageAndWakeUp, which then broadcasts a rebind intent to the app's package.
 * parsePairs cuts delimited pair text apart, and getProcessList parses shell output into
 * ProcessInfo entries.
 */
package com.cmcc.aoe.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.sdk.AOEMessageType;
import com.cmcc.aoe.storage.AoeAppInfo;
import com.cmcc.aoe.storage.AoeInstalledAppFinder;
import com.cmcc.aoe.storage.AoiMsg;
import com.cmcc.aoe.storage.MsgDao;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 *  The util for processor.
 *
 */
public final class ProcessorUtil {

    /**
     * Parses pairs separated by ";", each pair split at ",", dropping the first
     * character of the first value and the last character of the second value.
     */
    public static String[][] parsePairs(String text) {
        // Null input returns null, not an empty array.
        if (text == null) {
            return null;
        }

        String[][] pairs;

        // Text without ";" is one pair: "(a, b)" splits at "," into "(a" and " b)", which are
        // trimmed and cut to "a" and "b"; only the first two comma parts are used.
        if (text.indexOf(";") == -1) {
            pairs = new String[1][2];
            pairs[0][0] = text.split(",")[0].trim().substring(1);
            pairs[0][1] = text.split(",")[1].trim().substring(0,
                    text.split(",")[1].trim().length() - 1);
        } else {
            // Each segment is cut the same way, so "(a,b);(c,d)" gives {{"a","b"},{"c","d"}}. A
            // trailing ";" adds no row because split drops trailing empty strings. A segment
            // without "," throws ArrayIndexOutOfBoundsException, and an empty trimmed first value
            // throws StringIndexOutOfBoundsException.
            String[] segments = text.split(";");
            pairs = new String[segments.length][2];
            for (int i = 0; i < segments.length; i++) {
                String one = segments[i].split(",")[0].trim().substring(1);
                String two = segments[i].split(",")[1].trim().substring(0,
                        segments[i].split(",")[1].trim().length() - 1);

                pairs[i][0] = one;
                pairs[i][1] = two;
            }
        }
        return pairs;
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////WAKEUP ///////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     *  Sends a notification to the app's messenger, or stores it and wakes the app up
     *  when no messenger is bound.
     */
    public static void callbackNotification(Context context, String appid, int pushtype,
            String pushproperty, String type, byte[] data, String msgId,
            String taskId) throws RemoteException {
        Log.showTestInfo("ProcessorUtil", "callbackNOTI start");

        AoeAppInfo appInfo = AoeInstalledAppFinder.getInstance(context)
                .getAppInfo(appid);

        // The key built from the app record is tried first; the bare appid is looked up only if
        // that finds nothing.
        Messenger messenger = (Messenger) AoeService.sessionMap.get(AoeUtil.buildServiceKey(appInfo));

        if (messenger == null) {
            messenger = (Messenger) AoeService.sessionMap.get(appid);
        }

        if (messenger == null) {
            Log.showTestInfo("ProcessorUtil", "Messenger is null:" + appid);
            // This text is used only for the log and is decoded with the platform default charset;
            // a null payload prints as "null".
            String dataText = "null";
            if (data != null) {
                dataText = new String(data);
            }
            Log.showTestInfo("ProcessorUtil", "param:" + appid + ",push:" + pushtype + "," + pushproperty
                    + ",msgtype=" + type + ",cc:" + dataText
                    + "," + msgId + "," + taskId);

            // When the app is unbound, the notification is stored with pushtype turned into text
            // (3 becomes "3"), and the app is asked to rebind.
            saveMessageAndWakeUp(context, appid, type, data, pushproperty,
                    String.valueOf(pushtype), msgId, taskId);

        } else {

            Log.showTestInfo("ProcessorUtil", "Messenger is not null" + appid);

            // notifyData stays "" when data is null, so the app receives an empty string rather
            // than a missing value.
            String notifyData = "";
            if (data != null) {
                try {
                    notifyData = new String(data, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            Log.showTestInfo("ProcessorUtil", "callbackNOTI set to Bundle,notify");
            Bundle bundle = new Bundle();
            bundle.putString("appid", appid);
            // Notifications always report errorCode 200.
            bundle.putInt("errorCode", 200);
            bundle.putString("notifyData", notifyData);
            bundle.putInt("PushType", pushtype);
            bundle.putString("PushProperty", pushproperty);
            bundle.putString("msgId", msgId);
            bundle.putString("taskId", taskId);

            // No target handler is set and arg1 and arg2 are 0; all fields travel in the Bundle.
            Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_NOTIFY, 0, 0);
            message.setData(bundle);

            // Messenger.send throws RemoteException when the receiving side is gone; the exception
            // reaches the caller and nothing is stored.
            messenger.send(message);
        }
        Log.showTestInfo("ProcessorUtil", "callbackNOTI end");
    }

    /**
     * Sends the registration token to the app's messenger, or stores it and wakes
     * the app up when no messenger is bound.
     */
    public static void callbackRegister(Context context, String appid, String type, String token,
            String taskId) throws RemoteException {

        AoeAppInfo appInfo = AoeInstalledAppFinder.getInstance(context).getAppInfo(appid);

        // Same lookup order as callbackNotification: the service key first, then the bare appid.
        Messenger messenger = (Messenger) AoeService.sessionMap.get(AoeUtil.buildServiceKey(appInfo));

        if (messenger == null) {
            messenger = (Messenger) AoeService.sessionMap.get(appid);
        }

        // /////////////////////////////////////////////
        if (messenger == null) {
            Log.showTestInfo("ProcessorUtil", "curpack is " + context.getPackageName());
            Log.showTestInfo("ProcessorUtil", "callbackREG messenger is null,Appid is " + appid);
            // token.getBytes() uses the default charset and throws NullPointerException for a null
            // token; the push fields and msgId are stored as null.
            saveMessageAndWakeUp(context, appid, type, token.getBytes(), null, null, null, taskId);
            // The early return means the token goes only through the stored message and the
            // rebind, never also through a send.
            return;
        }

        // //////////////////////////////////////////////////

        Bundle bundle = new Bundle();
        bundle.putString("appid", appid);
        bundle.putInt("errorCode", 200);
        bundle.putString("token", token);
        bundle.putString("taskId", taskId);

        Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_REG_RSP, 0, 0);
        message.setData(bundle);
        Log.showTestInfo("ProcessorUtil", "callbackREG messenger nonull,Appid is " + appid);

        messenger.send(message);
    }

    /**
     * Sends an error code to the app's messenger, if one is bound.
     */
    public static void callbackErrorCode(Context context, String appid, int errorCode)
            throws RemoteException {
        AoeAppInfo appInfo = AoeInstalledAppFinder.getInstance(context).getAppInfo(appid);
        Messenger messenger = (Messenger) AoeService.sessionMap.get(
                AoeUtil.buildServiceKey(appInfo));

        if (messenger == null) {
            messenger = (Messenger) AoeService.sessionMap.get(appid);
        }

        // Unlike the other callbacks, nothing is stored and no wakeup is sent when no Messenger is
        // found, so the error is dropped.
        if (messenger != null) {
            Bundle bundle = new Bundle();
            bundle.putString("appid", appid);
            bundle.putInt("errorCode", errorCode);

            // Every error code goes out under the unregister-response message type.
            Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_UNREG_RSP, 0, 0);
            message.setData(bundle);
            messenger.send(message);
        }
    }

    /**
     *
     * 把发送结果回调给应用层
     *
     *   @param appid - appid
     *   @param type - 结果类别，如 POSTSUCC、POSTFAILD、PSTASUCC
     * @param data - 发送的数据
     * @param statusCode - 结果码，首字符之后的部分为数字
     */
    public static void callbackResult(Context context, String appid, String type, byte[] data,
            String statusCode) throws RemoteException {
        // The number follows a one-character prefix: "E400" gives 400, while null or a single
        // character gives 0. A non-numeric remainder throws NumberFormatException before any
        // lookup or send.
        int result = 0;
        if (statusCode != null) {
            result = statusCode.length() > 1 ? Integer.valueOf(statusCode
                    .substring(1, statusCode.length())) : 0;
        }

        AoeAppInfo appInfo = AoeInstalledAppFinder.getInstance(context)
                .getAppInfo(appid);
        Messenger messenger = (Messenger) AoeService.sessionMap.get(AoeUtil.buildServiceKey(appInfo));

        if (messenger == null) {
            messenger = (Messenger) AoeService.sessionMap.get(appid);
        }

        // Upper-casing makes the match case-insensitive ("postsucc" matches POSTSUCC), and the
        // upper-cased form is what gets stored when the app is unbound; a null type throws
        // NullPointerException here.
        type = type.toUpperCase();

        if (messenger == null) {
            Log.showTestInfo("ProcessorUtil", "====callbackres====messger null===" + appid);

            // Stored without push fields, msgId or taskId; the parsed status code is not stored.
            saveMessageAndWakeUp(context, appid, type, data, null, null, null, null);
            return;
        }

        Log.showTestInfo("ProcessorUtil", "====callbackres====messger nonull===" + appid + ","
                + type);
        // POSTSUCC and POSTFAILD send POST responses of the same shape; the app can tell them
        // apart only by the errorCode taken from statusCode.
        if ("POSTSUCC".equals(type)) {
            Log.showTestInfo("ProcessorUtil", "POST appid " + appid);
            Bundle bundle = new Bundle();
            bundle.putString("appid", appid);
            bundle.putInt("errorCode", result);
            bundle.putByteArray("postData", data);
            Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_POST_RSP, 0, 0);
            message.setData(bundle);
            messenger.send(message);
            Log.showTestInfo("ProcessorUtil", "POST SUCCEED 200");
        } else if ("POSTFAILD".equals(type)) {
            Bundle bundle = new Bundle();
            bundle.putString("appid", appid);
            bundle.putInt("errorCode", result);
            bundle.putByteArray("postData", data);
            Message message = Message.obtain(null, AOEMessageType.AOE_MESSAGE_POST_RSP, 0, 0);
            message.setData(bundle);
            messenger.send(message);
            Log.showTestInfo("ProcessorUtil", "POST FAILED 400");
        } else if ("PSTASUCC".equals(type)) {
            Log.showTestInfo("ProcessorUtil", "PSTA SUCCEED 210");
        } else if ("PSTAFAILD".equals(type)) {
            Log.showTestInfo("ProcessorUtil", "PSTA FAILED 410");
        } else if ("MSG_UP_FULL".equals(type)) {
            Log.showTestInfo("ProcessorUtil", "MSG UP FULL 500");
        } else if ("NO_NETWORK".equals(type)) {
            Log.showTestInfo("ProcessorUtil", "NO NETWORK 100");
        } else if ("NETWORK_INVAILIDATE".equals(type)) {
            Log.showTestInfo("ProcessorUtil", "NETWORK CONN UNAVAILABLE 110");
        } else {
            Log.showTestInfo("ProcessorUtil", "mess:" + type);
        }
    }

    /**
     * Inserts the message through MsgDao before any broadcast, so it stays stored even when the
     * appid resolves to no installed app and no wakeup goes out.
     */
    public static void saveMessageAndWakeUp(Context context, String appid, String type, byte[] data,
            String property, String pushtype, String msgId, String taskId) {
        AoiMsg msg = new AoiMsg();
        msg.appId = appid;
        msg.content = data;
        msg.type = type;
        msg.pushProperty = property;
        msg.msgId = msgId;
        msg.taskId = taskId;
        msg.pushType = pushtype;
        // msgSeq gets the same value as pushProperty.
        msg.msgSeq = property;

        MsgDao messageDao = MsgDao.getInstance(context);
        messageDao.insertMsg(msg);
        Log.showTestInfo("ProcessorUtil", "===wakeup===dev110======addmsg:"
                + "AoiDataMsg [appid=" + msg.appId + ", type=" + msg.type + ", msgid=" + msg.msgId
                + ", taskid=" + msg.taskId + ", pushtype=" + msg.pushType + "]");
        Log.showTestInfo("ProcessorUtil", "data:" + type + "," + pushtype + "," + msgId + ","
                + appid);
        AoeAppInfo info = AoeInstalledAppFinder.getInstance(context).getAppInfo(appid);

        if (info != null) {
            // The extras mark the broadcast as a forced rebind and name this package as its
            // sender, with ",m=wakeup" appended.
            Intent intent = new Intent("com.aoe.action.WAKEUP_APP_REBIND");
            intent.putExtra("REBIND", "FORCE_APP_REBIND");
            intent.putExtra("debug_from", context.getPackageName() + ",m=wakeup");
            // setPackage limits delivery to the target app's package.
            intent.setPackage(info.packageName);
            Log.showTestInfo("ProcessorUtil", "wakeup send rebind>>>send intent:" + info.packageName);
            // FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12; without it a broadcast skips apps
            // in the stopped state. setFlags replaces any flags set earlier on the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            context.sendBroadcast(intent);
        } else {
            Log.showTestInfo("ProcessorUtil", "=====wakeup send no :" + appid + "," + context.getPackageName());
        }
    }

    /**
     * Returns a raw List of ProcessInfo that is empty rather than null when the command fails or
     * prints nothing.
     */
    public static List getProcessList() {
        List processList = new ArrayList();

        Runtime runtime = Runtime.getRuntime();
        Log.showTestInfo("ProcessorUtil", "getprocess====");

        Process process = null;
        try {
            // pgrep -l prints one line with a pid and a name for each process matching "aoe".
            String lsCommand = "busybox pgrep -l aoe";

            process = runtime.exec(lsCommand);

            InputStream in = process.getInputStream();

            InputStreamReader inReader = new InputStreamReader(in);

            BufferedReader reader = new BufferedReader(inReader);

            String line = null;

            while ((line = reader.readLine()) != null) {
                Log.showTestInfo("ProcessorUtil", line + "====outline");
                if (line.contains("/data/data/")) {
                    // Split on single spaces, "123
                    // /data/data/pkg.one/files/com.cmcc.aoe.keepalive.pie" gives pid "123" and
                    // that path. A line starting with a space yields an empty pid, which
                    // ProcessInfo fails to parse, so the catch ends the scan and the list keeps
                    // the entries found so far.
                    String[] fields = line.split(" ");

                    if (fields.length > 1) {
                        String pid = fields[0];
                        String path = fields[1];

                        // The greedy group takes everything between "/data/data/" and the
                        // "/files/..." suffix, so the example path gives "pkg.one". A path that
                        // matches neither pattern is still listed, with a null package name.
                        Pattern p = Pattern.compile("/data/data/(.*)/files/com.cmcc.aoe.keepalive.pie");
                        Pattern p2 = Pattern.compile("/data/data/(.*)/files/com.cmcc.aoe.keepalive");

                        String packageName = null;
                        Matcher matcher = p.matcher(path);
                        if (matcher.find()) {
                            packageName = matcher.group(1);
                        } else {
                            Matcher matcher2 = p2.matcher(path);
                            if (matcher2.find()) {
                                packageName = matcher2.group(1);
                            }
                        }
                        processList.add(new ProcessInfo(pid, packageName));

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.showTestInfo("ProcessorUtil", "getProcess errr:" + e.getMessage());
        } finally {
            // destroy also closes the process's streams
            if (process != null) {
                process.destroy();
            }
        }

        Log.showTestInfo("ProcessorUtil", "getProcess end:");

        return processList;
    }
}
