/*
 * Drives the push client's connection lifecycle by reacting to status changes reported through
 * StatusListener. Business-state changes walk a registration sequence: DNS registration, then a
 * passkey fetch, then gateway registration, then an open data connection with a heartbeat. Socket
 * disconnects are mapped to the timeout state of whichever step was active. Each next state is
 * requested through AoiRuntime.aoiHandler.setServiceState, and onStatusChanged acts on that state
 * when it is reported. A failed step is retried with growing pauses, up to three times, before a
 * ten-minute wakeup alarm is set. connectionManager, heartbeat and wakeupIntent are the shared
 * state, and release() tears all three down.
 */
package com.cmcc.aoe.gateway;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cmcc.aoe.config.EnvConfig;
import com.cmcc.aoe.config.ReportType;
import com.cmcc.aoe.config.ServerPorts;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiGatewayInfo;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.ChangeSource;
import com.cmcc.aoe.data.ConnectionStatus;
import com.cmcc.aoe.data.SocketErrorType;
import com.cmcc.aoe.data.SocketState;
import com.cmcc.aoe.data.StatusListener;
import com.cmcc.aoe.data.token.DeviceTokenStore;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.HashUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.SimUtil;
import com.cmcc.aoe.util.WakeLockHolder;
import com.cmcc.aoe.util.WifiUtil;

import java.sql.Timestamp;

public final class ConnectionStateMachine implements StatusListener {
    private Context context = null;
    /**
     * Running heartbeat sender. It is created on a data-connection open and dropped by
     * stopHeartbeat.
     */
    private UpMsgSender heartbeat;
    /**
     * Pending broadcast for the wakeup alarm. Only scheduleSleep sets it, and cancelWakeup does
     * nothing while it is null.
     */
    private PendingIntent wakeupIntent;
    /**
     * Holds the socket, the protocol type of the current registration step and the failure
     * counter. release() sets it to null, which is why most uses check it first.
     */
    private ConnectionManager connectionManager;

    public ConnectionStateMachine(Context context) {
        this.context = context;
        connectionManager = new ConnectionManager(context);
    }

    @Override
    public final void onStatusChanged(ConnectionStatus status) {
        // The source picks the branch: business-state changes drive registration, and socket
        // changes only translate disconnects into business states.
        ChangeSource source = status.getSource();
        Log.showTestInfo("StatusMachineChecker", "statechange:" + source);
        // 业务状态改变
        if (source == ChangeSource.EBusiness) {
            if (status.getServiceState() != AoeState.NETWORK_AVAILABLE) {
                Log.showTestInfo("StatusMachineChecker",
                        "AoeState BusinessState:" + status.getServiceState());
            }
            Log.showTestInfo("StatusMachineChecker", "process BusinessStatus>>>" + status.getServiceState());
            switch (status.getServiceState()) {
                case AOE_SERVICE_RUNNED:
                    Log.showTestInfo("StatusMachineChecker", "=====aoeRun====");
                    // A started service only reports network availability; all registration work
                    // begins from NETWORK_AVAILABLE or NETWORK_NOT_AVAILABLE.
                    if (NetworkUtil.isNetworkAvailable(context))
                        AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
                    else {
                        Log.showTestInfo("StatusMachineChecker", "=====aoeRun====set net no");
                        AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_NOT_AVAILABLE);
                    }
                    break;
                case NETWORK_AVAILABLE:
                    // Makes sure the local id, device token and AOP version are stored before any
                    // registration uses them.
                    init();
                    cancelWakeup();
                    // Stored gateway info decides where registration resumes. With a matching host
                    // and a non-empty passkey it jumps to gateway registration. With a matching
                    // host, a non-zero port and no key it fetches the passkey. Otherwise it starts
                    // from DNS registration.
                    AoiGatewayInfo dns = AoiPushSetting.readAoiGwInfo(context);
                    if (dns == null) {
                        Log.showTestInfo("StatusMachineChecker", "DNS info is null,reging dns");
                    } else {
                        Log.showTestInfo("StatusMachineChecker", "AOP Version is:AOP/2.0, AOE SDK version is:1.2.4");
                        // A stored AOP version other than "AOP/2.0" is overwritten and falls
                        // through to DNS registration, so a version change forces a full
                        // re-registration.
                        if (!"AOP/2.0".equals(AoiPushSetting.readAOPVersion(context))
                                && (dns != null)) {
                            AoiPushSetting.updateAOPVersion("AOP/2.0", context);
                            Log.showTestInfo("StatusMachineChecker", "AOP Version is Change!");
                        } else {
                            String ip = dns.ip;
                            int port = dns.port;
                            String key = AoiPushSetting.readAoiGwPasskey(context);
                            if (!TextUtils.isEmpty(key) && "gateway.example".equals(ip)) {
                                AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_GW_REGING);
                                // This break leaves the switch, so the DNS-registration request
                                // below is skipped.
                                break;
                            }
                            if ("gateway.example".equals(ip) && (port != 0)) {
                                AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_PASSKEY_GETTING);
                                break;
                            }
                        }
                    }
                    // Reached when no gateway info is stored, when the version changed, or when
                    // neither host check matched.
                    AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_DNS_REGING);
                    break;
                case AOI_DNS_REGING:
                    // Each in-progress registration state opens a connection using the protocol
                    // code of its step.
                    startRegistration(ReportType.DNS.code);
                    break;
                case AOI_PASSKEY_GETTING:
                    startRegistration(ReportType.PASS.code);
                    break;
                case AOI_PASSKEY_GET_SUCC:
                    // A success goes through changeState, which resets the connection so the next
                    // step builds one for its own protocol.
                    changeState(AoeState.AOI_GW_REGING);
                    break;
                case AOI_PASSKEY_GET_FAILED:
                case AOI_PASSKEY_GET_TIMEOUT:
                    // Failure and timeout both retry the same step through the shared retry
                    // counter.
                    dealFengXianFailed(AoeState.AOI_PASSKEY_GETTING);
                    break;
                case AOI_GW_REGING:
                    startRegistration(ReportType.LONG.code);
                    break;
                case AOI_GW_REG_TIMEOUT:
                    dealFengXianFailed(AoeState.AOI_GW_REGING);
                    break;
                case AOI_DNS_REG_SUCC:
                    changeState(AoeState.AOI_PASSKEY_GETTING);
                    break;
                case AOI_DNS_REG_FAILED:
                case AOI_DNS_REG_TIMEOUT:
                    dealFengXianFailed(AoeState.AOI_DNS_REGING);
                    break;
                case AOI_GW_DATA_CONNECTION_OPEN:
                    // The old sender is stopped first. Because stopHeartbeat clears the field, the
                    // null check always passes and a fresh sender is built on the manager's
                    // current connection at every open.
                    cancelWakeup();
                    stopHeartbeat();
                    if (connectionManager != null)
                        connectionManager.clean();
                    if (heartbeat == null) {
                        heartbeat = new UpMsgSender(connectionManager.getConnection());
                    }
                    heartbeat.start();
                    break;
                case AOI_SMS_AUTH_FAILED:
                    break;
                case AOI_SMS_REG_TIMEOUT:
                    break;
                case AOI_SMS_WAKEUP:
                    break;
                case AOE_SERVICE_NOT_RUNNED:
                    break;
                case NETWORK_NOT_AVAILABLE:
                    // Losing the network stops the heartbeat, sets the ten-minute wakeup alarm and
                    // drops the connection.
                    stopHeartbeat();
                    scheduleSleep();
                    if (connectionManager != null)
                        connectionManager.reset();
                    break;
            }
        } else if (source == ChangeSource.ESocket) {
            AoeState serviceState;
            SocketState state;
            SocketErrorType reason;
            Log.showTestInfo("StatusMachineChecker",
                    "AoeState SocketState is:" + status.getSocketState());

            if (status.getSocketState() == SocketState.AOE_SOCK_DISCONNECTED)
                Log.showTestInfo("StatusMachineChecker",
                        "AoeState AOE_SOCK_DISCONNECTED reason:" + status.getSocketError());
            state = status.getSocketState();
            serviceState = status.getServiceState();
            reason = status.getSocketError();
            // Only a disconnect leads to action. Connecting and connected states are logged and
            // otherwise ignored.
            switch (state) {

                case AOE_SOCK_CONNETING:
                    break;
                case AOE_SOCK_CONNECTED:
                    break;
                case AOE_SOCK_DISCONNECTED:
                    switch (reason) {
                        // Too many connect attempts are treated as having no network, which leads
                        // to the sleep alarm in the business branch.
                        case AOE_SOCK_CONNECT_MUCH:
                            Log.showTestInfo("StatusMachineChecker", "====CONNECT_MUCH====setstate net no");
                            AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_NOT_AVAILABLE);
                            break;
                        case AOE_SOCK_CONNECT_ILLEGALARG_EXCEPTION:
                            // An illegal argument on connect restarts the sequence from DNS
                            // registration.
                            AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_DNS_REGING);
                            break;
                        case AOE_SOCK_CONNECT_EXCEPTION:
                        case AOE_SOCK_READ_EXCEPTION:
                        case AOE_SOCK_WRITE_EXCEPTION:
                        case AOE_SOCK_IO_EXCEPTION:
                        case AOE_SOCK_UNKNOWN:
                            // I/O-type errors become the timeout of the step that was running. For
                            // example, an error while in AOI_PASSKEY_GETTING sets
                            // AOI_PASSKEY_GET_TIMEOUT, and dealFengXianFailed then retries the
                            // passkey fetch. During an open data connection or plain network
                            // availability, the error is treated as a gateway-registration timeout
                            // and the pending timeout alarm is cancelled. Any other state is left
                            // unchanged.
                            if (serviceState == AoeState.AOI_GW_DATA_CONNECTION_OPEN
                                    || serviceState == AoeState.NETWORK_AVAILABLE) {
                                AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_GW_REG_TIMEOUT);
                                AoiGwConnection.current.alarmScheduler.cancelTimeout();
                                break;
                            }
                            if (serviceState == AoeState.AOI_GW_REGING) {
                                AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_GW_REG_TIMEOUT);
                                break;
                            } else {
                                if (serviceState == AoeState.AOI_PASSKEY_GETTING) {
                                    AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_PASSKEY_GET_TIMEOUT);
                                    break;
                                } else {
                                    if (serviceState == AoeState.AOI_DNS_REGING) {
                                        AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_DNS_REG_TIMEOUT);
                                        break;
                                    }
                                }
                            }
                    }
                    break;
            }
        } else {
            Log.showTestInfo("StatusMachineChecker", "warn =====change !!!");
        }
    }


    /**
     * The local id is generated once and stored. When WakeLockHolder gives a value, the id is a
     * SHA-256 of device id plus IMSI, or of that value plus the current time if either is missing.
     * Otherwise it is a hash of the Wi-Fi MAC plus a timestamp, or empty when there is no MAC.
     * Without a Wi-Fi service, null is stored.
     */
    private void init() {
        // 本地标识为空时生成
        if (TextUtils.isEmpty(AoiPushSetting.readLidFace(context, false, null))) {
            if (WakeLockHolder.get(context) != null) {
                String imsi = SimUtil.getImsi(context);
                String deviceId = AoeUtil.getDeviceId(context);
                String uuid = "";
                if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(imsi)) {
                    String s = WakeLockHolder.get(context)
                            + System.currentTimeMillis();
                    if (s != null) {
                        uuid = HashUtil.sha256(s);
                    }
                } else {
                    uuid = HashUtil.sha256(deviceId + imsi);
                    Log.showTestInfo("DeviceUtil", "====make stringid");
                }
                AoiPushSetting.updateLid(uuid, context);
            } else if (context.getSystemService(Context.WIFI_SERVICE) != null) {
                String s = null;
                if (WifiUtil.getMacAddress(context) != null) {

                    s = WifiUtil.getMacAddress(context)
                            + new Timestamp(System.currentTimeMillis()).toString();
                }
                String uuid = "";
                if (s != null) {
                    uuid = HashUtil.sha256(s);
                }
                AoiPushSetting.updateLid(uuid, context);
            } else {
                AoiPushSetting.updateLid(null, context);
            }
        }
        // A device token is created only when the config check passes and none is stored. Its seed
        // is the local id plus the package name, with the current time added when the id is empty.
        if (AoeUtil.checkAoeConfig(context)) {
            if (TextUtils.isEmpty(DeviceTokenStore
                    .getDeviceToken(context))) {
                String seed = AoiPushSetting.readLidFace(
                        context, false, null);
                if (TextUtils.isEmpty(seed)) {
                    Log.showTestInfo("StatusMachineChecker", "===== warn config!!!!");
                    seed = seed + context.getPackageName()
                            + System.currentTimeMillis();
                } else {
                    seed = seed + context.getPackageName();
                }
                DeviceTokenStore.saveDeviceToken(seed,
                        context);
            }
        }
        // 第一次生成AOP版本，以后AOP版本变化则更新AOP版本
        if (TextUtils.isEmpty(AoiPushSetting
                .readAOPVersion(context))) {
            AoiPushSetting.updateAOPVersion(
                    "AOP/2.0", context);
        }
    }


    /**
     * Opens the connection for one registration step. Repeating the same type counts as a retry
     * and keeps the current connection. A different type resets the manager first, so a socket
     * built for another protocol is never reused. The connection is created lazily for the stored
     * type.
     */
    private void startRegistration(int type) {
        cancelWakeup();
        if (connectionManager == null) {
            Log.showTestInfo("StatusMachineChecker", "Reg DNS is null");
            return;
        }
        Log.showTestInfo("StatusMachineChecker", "Reging type is " + ReportType.fromCode(type));
        if (connectionManager.protocolType == type) {
            Log.showTestInfo("AOEConnetionManager", "retry");
        } else {
            connectionManager.reset();
        }
        connectionManager.protocolType = type;
        if (connectionManager.connection == null) {
            connectionManager.connection = connectionManager.createConnection(connectionManager.protocolType);
        }

        // The endpoint is chosen by report type. Any other type leaves ipInfo as constructed.
        IpInfo ipInfo = new IpInfo(connectionManager);
        switch (ReportType.fromCode(connectionManager.protocolType)) {
            case DNS: {
                // 按运行环境选择DNS地址和端口
                String ip;
                // EnvConfig.mode (1 to 5) is the case number. This switch and the port
                // switch below must use the same case numbers so that each host is paired with its
                // own port.
                switch (EnvConfig.mode) {
                    // An EnvConfig.mode outside 1 to 5 falls to the default, which uses the same
                    // host and port as mode 1.
                    case 1:
                        ip = "203.0.113.10";
                        break;
                    case 2:
                        ip = "push.example";
                        break;
                    case 3:
                        ip = "staging.example";
                        break;
                    case 4:
                        ip = "192.168.6.187";
                        break;
                    case 5:
                        ip = "resolver.example";
                        break;
                    default:
                        ip = "203.0.113.10";
                        break;
                }
                ipInfo.ip = ip;
                int port;
                switch (EnvConfig.mode) {
                    case 1:
                        port = ServerPorts.DEFAULT_IP_PORT;
                        break;
                    case 2:
                        port = ServerPorts.HOST_PORT;
                        break;
                    case 3:
                        port = ServerPorts.TEST_HOST_PORT;
                        break;
                    case 4:
                        port = ServerPorts.LAN_IP_PORT;
                        break;
                    case 5:
                        port = ServerPorts.DNS_HOST_PORT;
                        break;
                    default:
                        port = ServerPorts.DEFAULT_IP_PORT;
                        break;
                }
                ipInfo.port = port;
                Log.showTestInfo("AOEConnetionManager", "DNS is:" + ipInfo.toString());
                break;
            }
            case PASS: {
                // The passkey step uses the stored gateway host with its SSL port. The stored info
                // must be non-null here, or reading its fields throws.
                AoiGatewayInfo info = AoiPushSetting.readAoiGwInfo(connectionManager.context);
                ipInfo.ip = info.ip;
                ipInfo.port = info.sslPort;
                Log.showTestInfo("AOEConnetionManager", "SSL is:" + ipInfo.toString());
                break;
            }
            case LONG: {
                // Gateway registration uses the same stored host with its plain port.
                AoiGatewayInfo info = AoiPushSetting.readAoiGwInfo(connectionManager.context);
                ipInfo.ip = info.ip;
                ipInfo.port = info.port;
                Log.showTestInfo("AOEConnetionManager", "PUSHLONG is:" + ipInfo.toString());
                break;
            }
            default:
                break;
        }
        connectionManager.connection.connect(ipInfo.ip, ipInfo.port);
    }


    /**
     * Moves to the next step on a clean slate: the alarm is cancelled and the connection reset
     * before the new state is requested.
     */
    private void changeState(AoeState state) {
        cancelWakeup();
        if (connectionManager != null)
            connectionManager.reset();
        AoiRuntime.aoiHandler.setServiceState(state);
    }


    /**
     * count is the pre-increment failure count, or 0 without any increment when no connection
     * exists. Counts 0, 1 and 2 close the socket, pause 5, 10 and 15 seconds, then retry the step,
     * or report no network if it went away. A count of 3 or more resets the connection and sets
     * the ten-minute wakeup alarm.
     */
    private void dealFengXianFailed(AoeState state) {
        int count = connectionManager.connection == null ? 0 : connectionManager.failCount.getAndIncrement();
        Log.showTestInfo("StatusMachineChecker", "dealFailed,state is " + state + ",maxRetry is 3,count:" + count);
        if (count >= 3) { // 注册失败，停止发
            if (connectionManager != null)
                connectionManager.reset();
            scheduleSleep();
        } else { // 3次内，退热处理
            if (connectionManager != null)
                connectionManager.closeConnection();
            try {
                // This pause blocks the calling thread. An interrupt is only printed, and the
                // retry still follows.
                Thread.sleep((count + 1) * 5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.showTestInfo("StatusMachineChecker", "dealfailed,net is:" + NetworkUtil.isNetworkAvailable(context));
            if (NetworkUtil.isNetworkAvailable(context))
                AoiRuntime.aoiHandler.setServiceState(state);
            else {
                Log.showTestInfo("StatusMachineChecker", "setstatus122===== net no");
                AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_NOT_AVAILABLE);
            }
        }
    }

    /**
     * Returns null when the manager has been released or getConnection throws.
     */
    public final SocketConnectionBase getConnectionInfo() {
        SocketConnectionBase info = null;
        try {
            if (connectionManager != null)
                info = connectionManager.getConnection();
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    private void stopHeartbeat() {
        if (heartbeat != null) {
            // Only signals the sender to stop and does not wait for it. The field is cleared so
            // the next open builds a new sender.
            heartbeat.running = false;
            heartbeat = null;
        }
    }

    private void scheduleSleep() {
        Log.showTestInfo("StatusMachineChecker", "IPPush reg fail,set sleep time delay");
        cancelWakeup();
        Intent i = new Intent("com.synolor.aoe.nocard.sleep");
        i.putExtra("com.synolor.aoe.prod.wakeupsys", AoeUtil.getAppId(context) + "");
        i.putExtra("com.synolor.aoe.bundlekey.packname", context.getPackageName());
        i.setPackage(context.getPackageName());
        // FLAG_CANCEL_CURRENT with the fixed request code 1004 replaces any earlier pending intent
        // of this kind, and am.cancel removes an alarm still set for it. At most one wakeup is
        // ever pending.
        wakeupIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 1004, i,
                PendingIntent.FLAG_CANCEL_CURRENT); // 一个requestCode，则会被取消一个
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(wakeupIntent);
        long delay = 600000L;// 10分钟
        // Uses elapsed time with wakeup, so the alarm fires 600000 ms (ten minutes) later even if
        // the device sleeps or the wall clock changes.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + delay, wakeupIntent);
        Log.showTestInfo("StatusMachineChecker", "sleep,next wakeup,"
                + (context != null ? context.getPackageName() : "null"));
    }

    private void cancelWakeup() {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (wakeupIntent != null) am.cancel(wakeupIntent);
    }

    /**
     * After this, connectionManager is null, so startRegistration returns early and
     * getConnectionInfo returns null.
     */
    public final void release() {
        cancelWakeup();
        stopHeartbeat();
        if (connectionManager != null) {
            connectionManager.reset();
            connectionManager = null;
        }
    }


}
