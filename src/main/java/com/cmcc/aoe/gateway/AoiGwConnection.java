/*
 * Keeps the encrypted session with the push gateway open: the constructor loads the passkey,
 * installs the message processor and publishes the instance in the static current field. Once the
 * socket is ready, onReady builds a registration that describes the device, SIM, network and
 * accepted app ids, tracks it, writes it and arms a one-shot alarm. Incoming bytes go through two
 * stages: the decoder splits and decrypts frames, then the parser yields messages for the
 * processor, whose replies are written back. Most messages also re-arm a repeating heartbeat
 * alarm. Every outgoing message passes through writeMessage, and onDisconnected cancels the alarms
 * that onReady, sendHeartbeat and onDataReceived arm.
 */
package com.cmcc.aoe.gateway;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.TextUtils;

import com.cmcc.aoe.data.AoePrefs;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.http.MobileKeyApi;
import com.cmcc.aoe.net.AlarmScheduler;
import com.cmcc.aoe.net.BackoffPolicy;
import com.cmcc.aoe.net.SocketListener;
import com.cmcc.aoe.processor.LongIpPushMessageProcessor;
import com.cmcc.aoe.processor.MsgConverter;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.storage.AoeAppInfo;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.storage.AoeInstalledAppFinder;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.RegHelper;
import com.cmcc.aoe.util.SimUtil;
import com.cmcc.aoe.util.WakeLockHolder;
import com.cmcc.aoe.util.WifiUtil;
import com.cmcc.aoe.watchdog.ThreadType;
import com.cmcc.aoe.watchdog.WatchDog;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.parser.CodingBufferedMessageParser;
import com.synolor.gegw.aoi.parser.DecodingBufferedMessageParser;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.StatusCode;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;
import com.synolor.gegw.aoi.protocol.factory.UserAgent;
import com.synolor.gegw.aoi.util.ByteUtil;

import java.util.List;

/**
 * Long-lived connection to the AOI gateway. onReady sends a REG and arms a registration timeout.
 * sendHeartbeat sends an ACT heartbeat. Every received frame is decrypted with the stored passkey before
 * parsing.
 */
public final class AoiGwConnection extends SocketConnectionBase {
    /**
     * Each constructor call overwrites this static, so it refers to the most recently created
     * connection.
     */
    public static AoiGwConnection current;
    /**
     * Its three PendingIntent slots are reused here with other roles: heartbeatIntent holds the
     * registration timeout, reconnectIntent holds the heartbeat answer check, and timeoutIntent
     * holds the repeating heartbeat alarm.
     */
    public AlarmScheduler alarmScheduler;

    public AoiGwConnection(SocketListener socketListener, Context ctx) {
        super(socketListener, ctx);
        // Read once per instance. The same hex key decrypts incoming frames and encodes outgoing
        // ones, so a passkey stored after construction is not picked up by this object.
        this.passkey = AoiPushSetting.readAoiGwPasskey(this.context);
        this.messageHandler = new LongIpPushMessageProcessor(this);
        current = this;
        this.retryPolicy = new BackoffPolicy();
        this.alarmScheduler = AlarmScheduler.getInstance(this.context);
    }

    /**
     * Replaced with a new instance in every onReady, so bytes buffered during an earlier session
     * are not mixed into the new one. It stays null until onReady runs.
     */
    DecodingBufferedMessageParser decoder = null;
    private String passkey = null;

    @Override
    public final boolean connect(String ip, int port) {
        // Passes false as the third argument, as AoiGwInfoGetter does, whereas AoiGwPasskeyGetter
        // passes true.
        return connect(ip, port, false);
    }

    @Override
    protected final void beforeConnect() {
        // Registers the thread that performs the connect with the watchdog under this connection's
        // thread type.
        WatchDog.register(Thread.currentThread(), ThreadType.EAoiGwConnection);
    }

    @Override
    protected final void onReady() {
        REG reg;
        this.decoder = new DecodingBufferedMessageParser();
        // Must be set before the REG is written, because writeMessage throws an AOIException with
        // status 418 in any other state.
        this.state = ConnectionState.EConnected;
        // Apps are synced first so that the installed-app list read below is current.
        AoeUtil.syncAllApps(this.context);
        List<AoeAppInfo> appList = null;
        reg = new REG();
        reg.setMSEQ(BaseFactory.getM_SEQ());
        // The isPrivate flag chooses both the LID variant and whether ACCEPTED lists only this
        // app's id or every app found on the device.
        boolean isPrivate = AoeUtil.checkAoeConfig(this.context);
        String lid = AoiPushSetting.readLidFace(this.context, isPrivate, null);
        reg.setID(new StringBuilder("LID=").append(lid).toString());
        if (!isPrivate) {
            // The appList is filled only in the non-private case, and the loop that reads it runs
            // only in that branch as well.
            appList = AoeInstalledAppFinder.getInstance(this.context).getApps(true);
        }
        boolean isUA = AccountCache.getInstance(this.context).isUa();
        Log.showTestInfo("AoiGwConnection", "isUA is " + isUA);
        Log.showTestInfo("AoiGwConnection", "aoever: 1.2.4,20170401," + this.context.getPackageName());
        RegHelper.prepare(this.context);
        // If no fusion REG setting is stored, the full user agent is sent even when the account
        // cache reports false.
        if (AoiPushSetting.readFusionREG(this.context) == null) {
            isUA = true;
        }
        if (isUA) {
            reg.setUA(UserAgent.getUAfromString(MsgConverter.buildUserAgent(this.context)));
        } else {
            reg.setUA(UserAgent.getUAfromString("AOIP=1.2.4"));
        }
        String imsi = SimUtil.getImsi(this.context);
        // With a supported SIM, the REG carries the IMSI, the Mobile user type and the stored
        // mobile key. If no key is stored, a fetch is started and this REG is sent without one.
        if (SimUtil.isSupportedSim(imsi, this.context)) {
            reg.setIMSI(new StringBuilder("IMSI=").append(imsi).toString());
            reg.setUserType(UserType.Mobile);
            String mobileKey = AoiPushSetting.getMobileKey(this.context, imsi);
            if (!TextUtils.isEmpty(mobileKey)) {
                reg.setMobileKey(mobileKey);
            } else {
                MobileKeyApi.getInstance(this.context).fetchMobileKey();
            }
        } else {
            reg.setUserType(UserType.NoneNumber);
        }
        reg.setAPN(AoeUtil.getNetworkExtraInfo(this.context));
        // ACCEPTED is a list of ids, each ending in a comma. An app id already in the list is not
        // added again. For example, "1001," plus apps 1001 and 1002 gives "1001,1002,".
        String acceptedIds = AoeUtil.getSecondAppIds(this.context);
        Log.showTestInfo("AoiGwConnection", "blank:" + acceptedIds);
        if (isPrivate) {
            Log.showTestInfo("AoiGwConnection", "forprivete:" + this.context.getPackageName());
            reg.setACCEPTED(AoeUtil.getAppId(this.context));
        } else {
            for (AoeAppInfo aoeAppInfo : appList) {
                Log.showTestInfo("AoiGwConnection", "sendshanke aoeversion is :" + aoeAppInfo.toString());
                // Because both sides are wrapped in commas, only whole ids match. For example, id
                // 100 is not found in "1001," because ",1001," does not contain ",100,".
                if (("," + acceptedIds).indexOf("," + aoeAppInfo.appId + ",") == -1) {
                    acceptedIds = acceptedIds + aoeAppInfo.appId + ",";
                } else {
                    Log.showTestInfo("AoiGwConnection", "=====110warn wrong appid:" + aoeAppInfo);
                }
            }
            reg.setACCEPTED(acceptedIds);
        }
        AoeRequest task = new AoeRequest();
        task.type = "reg";
        task.expireTime = AoeUtil.getExpireTime();
        ActionTracker.getInstance(this.context).mark("reg");
        ActionTracker.getInstance(this.context).add(task);
        try {
            writeMessage(reg);
            // Defaults to 30 s. A non-empty stored retry value is read as whole seconds, so "45"
            // gives 45000 ms.
            int period = 30000;
            // Cancels the earlier alarm before the heartbeatIntent slot is overwritten, so at most
            // one registration timeout is pending.
            alarmScheduler.cancelHeartbeat();
            String readRetry = AoiPushSetting.readRetry(alarmScheduler.context);
            if (!(readRetry == null || "".equals(readRetry))) {
                period = Integer.valueOf(readRetry).intValue() * 1000;
            }
            Intent it = new Intent("com.synolor.aoe.prod.wakeupsys.allregtimeout");
            it.putExtra("com.synolor.aoe.prod.wakeupsys.allregtimeout", "reg");
            it.putExtra("com.synolor.aoe.bundlekey.packname", alarmScheduler.context.getPackageName());
            it.setPackage(alarmScheduler.context.getPackageName());
            // Request code 1001 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with
            // that code. The setPackage call limits delivery to this app.
            alarmScheduler.heartbeatIntent = PendingIntent.getBroadcast(alarmScheduler.context.getApplicationContext(), 1001, it, PendingIntent.FLAG_CANCEL_CURRENT);
            ((AlarmManager) alarmScheduler.context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, alarmScheduler.heartbeatIntent);
        } catch (AOIException e) {
            // This catch only sees the not-connected AOIException, because writeMessage reports
            // every other failure itself with status 19.
            notifyStatus(17, "Write-->AOIException:" + e.getMessage());
        }
    }

    /**
     * Arms a one-shot check alarm and then sends an ACT heartbeat.
     */
    public final void sendHeartbeat() {
        // Each heartbeat gets a new message sequence number from BaseFactory.
        ACT act = new ACT();
        act.setMSEQ(BaseFactory.getM_SEQ());
        Log.showTestInfo("AoiGwConnection", "===sendHeart");
        try {
            // As in onReady, the request is tracked before the write, so a quick answer finds it.
            AoeRequest task = new AoeRequest();
            task.type = "heart";
            task.expireTime = AoeUtil.getExpireTime();
            ActionTracker.getInstance(this.context).mark("heart");
            ActionTracker.getInstance(this.context).add(task);
            // Clears the earlier answer check before request code 1002 is reused for the new one.
            alarmScheduler.cancelReconnect();
            // wakes up after 60 s to check the heartbeat answer
            Intent it = new Intent("com.synolor.aoe.prod.wakeupsys.timeout");
            it.putExtra("com.synolor.aoe.prod.wakeupsys.timeout", "heart");
            it.putExtra("com.synolor.aoe.bundlekey.packname", alarmScheduler.context.getPackageName());
            it.setPackage(alarmScheduler.context.getPackageName());
            alarmScheduler.reconnectIntent = PendingIntent.getBroadcast(alarmScheduler.context.getApplicationContext(), 1002, it, PendingIntent.FLAG_CANCEL_CURRENT);
            ((AlarmManager) alarmScheduler.context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, alarmScheduler.reconnectIntent);
            // The write comes after the alarm is set, so the 60 s check still fires when the write
            // fails.
            writeMessage(act);
        } catch (AOIException e) {
            Log.showTestInfo("AoiGwConnection", "===sendHeart errr:" + e.getMessage());
            notifyStatus(17, "Write-->AOIException:" + e.getMessage());
        }
    }

    @Override
    protected final void onDataReceived(byte[] data, int receivedLength) {
        // The whole decode-and-dispatch loop holds stateLock. Replies go through writeMessage,
        // which takes the same lock again, and this works because Java monitors are reentrant.
        synchronized (this.stateLock) {
            byte[] buf = new byte[receivedLength];
            // Only the first receivedLength bytes are valid, so the buffer is trimmed before it is
            // appended.
            System.arraycopy(data, 0, buf, 0, receivedLength);
            this.decoder.appendBytes(buf);
            try {
                // The outer loop drains every frame the decoder returns in this call and ends when
                // it returns null.
                byte[] request = this.decoder.getMessage();
                while (request != null) {
                    // The stored hex passkey is converted to bytes for every frame. A null result
                    // skips the frame without reporting an error.
                    byte[] requestData = this.decoder.decoding(request, ByteUtil.hexstrTobytes(this.passkey));
                    if (requestData != null) {
                        Log.showTestInfo("AoiGwConnection", Thread.currentThread().toString());
                        Log.showTestInfo("AoiGwConnection", "socket Received Data is:\n" + new String(requestData));
                        // A single decrypted frame can yield several messages, and the inner loop
                        // handles each of them in turn.
                        this.parser.appendBytes(requestData);
                        IAoiMessage message = this.parser.getMessage();
                        while (message != null) {
                            IAoiMessage response = this.messageHandler.process(message);
                            if (response != null) {
                                writeMessage(response);
                            }
                            int type = message.getType().getI();
                            // Every message whose type code is not 8 re-arms the repeating
                            // heartbeat alarm.
                            if (type != 8) {
                                try {
                                    String pkg = this.context.getPackageName();
                                    this.alarmScheduler.cancelTimeout();
                                    long readHeartBeat = AoiPushSetting.readHeartBeatTime(this.alarmScheduler.context);
                                    long heartPeriod = 590000L;
                                    // The stored heartbeat time is in seconds, and 0 means unset.
                                    // For example, 300 gives 300000 ms, and unset gives the 590000
                                    // ms default.
                                    if (readHeartBeat != 0) {
                                        heartPeriod = 1000L * readHeartBeat;
                                    }
                                    Log.showTestInfo("AlarmHelper", "register Heartbeat period is:" + heartPeriod);
                                    long lastHeartTime = System.currentTimeMillis();
                                    // Saves now as the last heartbeat time. The first alarm then
                                    // fires at now plus the period and repeats at that period.
                                    AoePrefs.saveHeartbeat(this.alarmScheduler.context, lastHeartTime);
                                    Intent intent = new Intent("com.synolor.aoe.prod.wakeupsys");
                                    StringBuilder sb = new StringBuilder();
                                    intent.putExtra("com.synolor.aoe.prod.wakeupsys", sb.append(AoeUtil.getAppId(alarmScheduler.context)).toString());
                                    if (!this.alarmScheduler.context.getPackageName().equals(pkg)) {
                                        Log.showTestInfo("AlarmHelper", "warn errr:packerror");
                                    }
                                    Log.showTestInfo("AlarmHelper", "dev110 pack:" + pkg + "," + this.alarmScheduler.context.getPackageName());
                                    intent.putExtra("com.synolor.aoe.bundlekey.packname", new StringBuilder().append(this.alarmScheduler.context.getPackageName()).toString());
                                    // The target package comes from this.context. When
                                    // alarmScheduler's context has a different package, the
                                    // warning above is logged, but the alarm is still set.
                                    intent.setPackage(pkg);
                                    // FLAG_UPDATE_CURRENT with request code 1000 keeps the same
                                    // PendingIntent and refreshes its extras. Calling setRepeating
                                    // with it replaces the previous schedule.
                                    alarmScheduler.timeoutIntent = PendingIntent.getBroadcast(alarmScheduler.context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    ((AlarmManager) alarmScheduler.context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, lastHeartTime + heartPeriod, heartPeriod, alarmScheduler.timeoutIntent);
                                } catch (Exception e) {
                                    // If scheduling fails, the alarm is cancelled instead of
                                    // leaving the old schedule in place.
                                    this.alarmScheduler.cancelTimeout();
                                }
                            }
                            message = this.parser.getMessage();
                        }
                    }
                    request = this.decoder.getMessage();
                }
            } catch (AOIProtocolException e) {
                Log.e("AoiGwConnection", "socket Received Data-->AOIProtocolException:" + e.getMessage());
                notifyStatus(16, e.getMessage());
            } catch (AOIException e) {
                Log.e("AoiGwConnection", "socket Received Data-->AOIException:" + e.getMessage());
                notifyStatus(17, e.getMessage());
            } catch (Exception e) {
                Log.e("AoiGwConnection", "socket Received Data-->Exception:" + e.getMessage());
                notifyStatus(18, e.getMessage());
            }
        }
    }

    @Override
    protected final void onDisconnected() {
        Log.showTestInfo("AoiGwConnection", "====doDisconnectCleanup in");
        // Cancels all three slots, so no registration timeout, heartbeat check or repeating
        // heartbeat fires for a closed connection.
        this.alarmScheduler.cancelTimeout();
        this.alarmScheduler.cancelHeartbeat();
        this.alarmScheduler.cancelReconnect();
    }

    /**
     * Only the not-connected AOIException reaches the caller. Any other failure is logged and
     * reported as status 19 without being thrown.
     */
    public final void writeMessage(IAoiMessage message) throws AOIException {
        synchronized (this.stateLock) {
            if (this.state != ConnectionState.EConnected) {
                throw new AOIException(StatusCode._418);
            }
            try {
                // The Wi-Fi lock is taken only when Wi-Fi is connected. It is created lazily,
                // shared through a static field and reference counted, so each acquire needs a
                // matching release.
                if (WifiUtil.isWifiConnected(this.context)) {
                    if (WifiUtil.wifiLock == null) {
                        WifiUtil.wifiLock = ((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(getClass().getCanonicalName());
                        WifiUtil.wifiLock.setReferenceCounted(true);
                    }
                    try {
                        Log.d("WifiUtil", "Acquiring wifi lock");
                        WifiUtil.wifiLock.acquire();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The partial wake lock is held for every write, whatever the network. Like the
                // Wi-Fi lock, it is static, lazy and reference counted.
                if (WakeLockHolder.wakeLock == null) {
                    WakeLockHolder.wakeLock = ((PowerManager) this.context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
                    WakeLockHolder.wakeLock.setReferenceCounted(true);
                }
                try {
                    WakeLockHolder.wakeLock.acquire();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Log.showTestInfo("AoiGwConnection", "writeForReq data is :\n" + message.toBytesString());
                    // The message bytes are encoded with the passkey and the current LID before
                    // they are sent.
                    byte[] coded = CodingBufferedMessageParser.coding(message.toBytes(), ByteUtil.hexstrTobytes(this.passkey), AoiPushSetting.readLidFace(this.context, AoeUtil.checkAoeConfig(this.context), null));
                    writeData(coded, -1);
                } catch (Exception e) {
                    Log.showTestInfo("AoiGwConnection", "writeForReq err:" + e.getMessage());
                    WifiUtil.releaseWifiLock();
                    WakeLockHolder.release();
                    throw e;
                }
                WifiUtil.releaseWifiLock();
                WakeLockHolder.release();
            } catch (Exception e) {
                Log.showTestInfo("AoiGwConnection", "writemess errr:" + e.getMessage());
                notifyStatus(19, "Write-->Exception:" + e.getMessage());
            }
        }
    }
}
