/*
 * Single client of the AOE service for the app process. init binds to a chosen AoeService and
 * registers; postData and sendEvent send requests; ReplyHandler turns the replies into calls on
 * the static AoiCallback. Every request is a Message whose Bundle carries appid and the package,
 * with replyTo set to this client's messenger. Requests made while no service messenger is
 * connected wait in pending and are sent after the registration pair once the connection comes up.
 * init must run before any request, because request reads context and appId.
 */
package com.cmcc.aoe.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcc.aoe.push.PushNotifier;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client API of the AOE service: binds the app to com.cmcc.aoe.AoeService, sends its requests
 * and turns the service's replies into AoiCallback calls.
 */
public class AoiSDK {
    private static final String TAG = "AoiSDK";

    private static final AoiSDK instance = new AoiSDK();

    /**
     * Static, and read at the moment each reply arrives, so replies go to whichever callback is
     * current then.
     */
    private static AoiCallback aoiCallback;

    private Context context;

    private String appId;

    /**
     * package of the bound AoeService, null while not bound
     */
    private String servicePackage;

    /**
     * messenger of the service, null until the binding is connected
     */
    private Messenger service;

    /**
     * requests made before the binding was connected
     */
    private final List<Message> pending = new ArrayList<Message>();

    private final Messenger replyTo = new Messenger(new ReplyHandler());

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.showTestInfo(TAG, "connected:" + name);
            connected(new Messenger(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.showTestInfo(TAG, "disconnected:" + name);
            // Dropping the messenger makes later sends wait in pending until the system reconnects
            // the binding.
            service = null;
        }
    };

    private AoiSDK() {
    }

    public static AoiSDK getInstance() {
        return instance;
    }

    public static AoiCallback getAoiCallback() {
        return aoiCallback;
    }

    /**
     * Binds to the AoeService (the own one when it is private, otherwise the highest priority
     * one) and registers the app; a rebind chooses the service again. A null callback keeps the
     * one already set.
     */
    public void init(Context context, String appId, AoiCallback callback, boolean rebind, int version) {
        Log.showTestInfo(TAG, "init:" + appId + ",rebind:" + rebind + ",ver:" + version);
        this.context = context;
        this.appId = appId;
        if (callback != null) {
            aoiCallback = callback;
        }
        // With servicePackage already set and no rebind, no binding work is done, and only
        // registration may be sent.
        if (servicePackage == null || rebind) {
            String pkg = AoeUtil.checkAoeConfig(context) ? context.getPackageName()
                    : AoeUtil.startHighPriorityAoeService(context);
            // Choosing the same package keeps the current binding. A different package unbinds the
            // old connection first, so only one binding is held.
            if (!pkg.equals(servicePackage)) {
                if (servicePackage != null) {
                    context.unbindService(connection);
                    service = null;
                }
                Intent intent = new Intent();
                intent.setClassName(pkg, "com.cmcc.aoe.AoeService");
                // servicePackage stays null when bindService fails, so the next init tries to bind
                // again.
                servicePackage = context.bindService(intent, connection, Context.BIND_AUTO_CREATE) ? pkg : null;
                Log.showTestInfo(TAG, "bind:" + pkg + "," + servicePackage);
            }
        }
        // When already connected, registration is sent now; otherwise connected sends it once the
        // binding comes up.
        if (service != null) {
            register();
        }
    }

    /**
     * Posts data to the gateway, answered by onPostData.
     */
    public void postData(byte[] data) {
        Message msg = request(AOEMessageType.AOE_MESSAGE_POST, 0);
        msg.getData().putByteArray("postData", data);
        send(msg);
    }

    /**
     * Sends an event: 64 is answered by onState, 66 by onFindToken, 65 forces a heartbeat, 22 checks.
     */
    public void sendEvent(int event) {
        send(request(AOEMessageType.AOE_MESSAGE_EVENT, event));
    }

    private void register() {
        send(request(AOEMessageType.AOE_MESSAGE_REG, 0));
        // The two requests go out as a pair in this order, on each init with a live connection and
        // on each connect.
        send(request(AOEMessageType.AOE_MESSAGE_APP_REREG, 0));
    }

    private synchronized void connected(Messenger messenger) {
        service = messenger;
        register();
        // Queued requests follow the registration pair in the order they were made. Holding the
        // lock stops another thread's send from adding to pending during the loop.
        for (Message msg : pending) {
            send(msg);
        }
        pending.clear();
    }

    private Message request(int what, int arg1) {
        // arg1 carries the event code for EVENT requests and 0 otherwise. "package" and
        // "packageName" both carry this app's package name.
        Message msg = Message.obtain(null, what, arg1, 0);
        Bundle data = new Bundle();
        data.putString("appid", appId);
        data.putString("package", context.getPackageName());
        data.putString("packageName", context.getPackageName());
        msg.setData(data);
        msg.replyTo = replyTo;
        return msg;
    }

    private synchronized void send(Message msg) {
        // Without a connected messenger the message is kept rather than dropped. A RemoteException
        // is only logged, and that request is lost.
        if (service == null) {
            pending.add(msg);
            return;
        }
        try {
            service.send(msg);
        } catch (RemoteException e) {
            Log.showTestInfo(TAG, "send errr:" + msg.what + "," + e.getMessage());
        }
    }

    /**
     * Replies of the service
     */
    private final class ReplyHandler extends Handler {
        ReplyHandler() {
            // Bound to the main looper, so every callback method runs on the main thread,
            // whichever thread the binder delivers on.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Log.showTestInfo(TAG, "reply:" + msg.what + "," + msg.arg1);
            Bundle data = msg.getData();
            AoiCallback callback = aoiCallback;
            String token;
            switch (msg.what) {
            case AOEMessageType.AOE_MESSAGE_REG_RSP:
                token = data.getString("token");
                // An empty or missing token counts as a failed init, but the token is still passed
                // on.
                callback.onInit(TextUtils.isEmpty(token) ? AoiError.ERROR : AoiError.SUCCEED, token);
                break;
            case AOEMessageType.AOE_MESSAGE_NOTIFY:
                callback.onNotifyData(data.getInt("errorCode"),
                        data.getString("notifyData").getBytes(StandardCharsets.UTF_8));
                String property = data.getString("PushProperty");
                if (!TextUtils.isEmpty(property)) {
                    // A notification is shown only when the push carries a PushProperty, and its
                    // task id is taken from that property.
                    PushNotifier.showNotification(context, data.getInt("PushType"), property,
                            data.getString("msgId"), PushNotifier.extractTaskId(property), data.getString("appid"));
                }
                break;
            case AOEMessageType.AOE_MESSAGE_POST_RSP:
                callback.onPostData(data.getInt("errorCode"), data.getByteArray("postData"));
                break;
            case AOEMessageType.AOE_MESSAGE_UNREG_RSP:
                callback.onUnregister(data.getInt("errorCode"));
                break;
            case AOEMessageType.AOE_MESSAGE_EVENT_RSP:
                // EVENT replies are told apart by arg1: state and find-token replies reach the
                // callback, and any other event reply is ignored.
                if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_STATE) {
                    callback.onState(data.getInt("state"));
                } else if (msg.arg1 == AOEMessageType.AOE_MESSAGE_EVENT_FIND_MYTOKEN) {
                    token = data.getString("token");
                    callback.onFindToken(TextUtils.isEmpty(token) ? AoiError.ERROR : AoiError.SUCCEED, token);
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
}
