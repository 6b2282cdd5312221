/*
 * Runs the background push service. onCreate randomizes the timing fields, loads the action
 * tracker, starts AoeInitTask and fetches the mobile key. onStartCommand turns each start intent
 * into one of three things: a request through onStart and dispatchTask, a debounced network-change
 * message, or a check of the gateway connection that may send a heartbeat or reset the service
 * state to NETWORK_AVAILABLE. dispatchTask answers some requests directly through ProcessorUtil
 * callbacks and queues the rest, numbered and encoded, on AoiRuntime.sendQueue. Connection state
 * lives in the shared AoiRuntime.aoiHandler, whose status, listeners and history are locked
 * separately. startStateMachine swaps in a fresh ConnectionStateMachine listener, while stopAll
 * and onRecover tear it down or rebuild it.
 */
package com.cmcc.aoe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.Time;

import com.cmcc.aoe.business.BusinessReceiver;
import com.cmcc.aoe.gateway.AoiGwConnection;
import com.cmcc.aoe.gateway.ConnectionStateMachine;
import com.cmcc.aoe.gateway.SendMsgChecker;
import com.cmcc.aoe.gateway.SentMsgChecker;
import com.cmcc.aoe.gateway.SocketConnectionBase;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiMessageEntry;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.SocketState;
import com.cmcc.aoe.data.StatusManager;
import com.cmcc.aoe.http.MobileKeyApi;
import com.cmcc.aoe.processor.MsgConverter;
import com.cmcc.aoe.receiver.WakeUpSysReceiver;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.storage.AoiMsg;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.storage.MsgDao;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.ProcessorUtil;
import com.cmcc.aoe.watchdog.WatchDogListener;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * AOE service,for application client invoke request
 */
public class AoeService extends Service implements WatchDogListener {
    /**
     * builds the outgoing message of a request
     */
    private static MsgConverter encoder = new MsgConverter();

    /**
     * When either flag is set, dispatchTask skips replyPostFailed, so a "post" request is queued
     * even without stored gateway info or passkey.
     */
    public static boolean pushPaused;
    public static boolean pushStopped;

    /**
     * Set in onCreate to 22 or 23 (22 plus nextInt(2)); not read within this class.
     */
    public static int baseIntervalA;

    /**
     * Set in onCreate to 11 or 12 (11 plus nextInt(2)); not read within this class.
     */
    public static int baseIntervalB;

    /**
     * Set in onCreate to a value from 0 to 59; not read within this class.
     */
    public static int startOffset;

    /**
     * stopAll halts this checker only by clearing its running flag, and skips it when null.
     */
    SendMsgChecker sendMsgChecker;

    SentMsgChecker sentMsgChecker;

    public final static HashMap sessionMap = new HashMap<>();

    /**
     * The current machine, kept in AoiRuntime.aoiHandler.listeners while non-null. onStartCommand
     * reads its connection, and stopStateMachine and onRecover release it and set it to null.
     */
    ConnectionStateMachine statusChecker;

    Context appContext;

    Handler networkHandler;

    public Time time;

    /**
     * True from registerReceivers until the next CONNECTIVITY_ACTION start intent, which is then
     * handled at once instead of after the 10 s delay.
     */
    boolean pendingNetworkChange;

    BroadcastReceiver connectivityReceiver;

    public AoeService() {
        time = new Time();
        networkHandler = new NetworkChangeHandler(this);
        connectivityReceiver = new AoeReceiver(this);
        // The messenger is built together with the service so that onBind can return its binder on
        // every bind; IncomingHandler gets the service reference.
        messenger = new Messenger(new IncomingHandler(this));
    }

    /**
     * Handles the intents of startService calls: network changes, package and user present
     * connect requests,then checks the state of the connection channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // a null intent is replaced by an empty one
        if (intent == null) {
            // The system passes a null intent when it recreates a START_STICKY service; an empty
            // Intent lets the rest of the method run with a null action and no extras.
            Log.showTestInfo("AoeService", " intent errr");
            intent = new Intent();
        }
        // network state disabled in AndroidManifest.xml and not initialized: do not restart
        if (("n".equals(AoeUtil.getAoeNetworkState(this))) && AoiPushSetting.readAoiInit(this) == 0) {
            Log.showTestInfo("AoeService", "AndroidManifest aoe_network_state is disabled...");
            Log.showTestInfo("AoeService", "======warn config===" + AoeUtil.getAoeNetworkState(this));
            return START_NOT_STICKY;
        }
        // onStart is called first, so an intent carrying a "flag" extra becomes a request before
        // its action is examined.
        onStart(intent, startId);

        String action = intent.getAction();
        Log.showTestInfo("AoeService", "onstart===act:" + action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // Example: registerReceivers sets the flag, so the first connectivity intent posts
            // message 0 at once. Each later one cancels any pending message 0 and reposts it 10000
            // ms later, so a burst of changes less than 10 s apart is handled once, 10 s after the
            // last.
            if (pendingNetworkChange) {
                // first change after the receivers were registered,process immediately
                pendingNetworkChange = false;
                networkHandler.sendEmptyMessage(0);
            } else {
                // otherwise,process after 10s
                Log.showTestInfo("AoeService", "Network State Network change, Processing...");
                networkHandler.removeMessages(0);
                networkHandler.sendEmptyMessageDelayed(0, 10000l);
            }
        } else if ("com.synolor.aoe.package.connect".equals(action) || "com.synolor.aoe.user.present.connect".equals(action)) {
            // For these two actions, a gateway data connection that is not open leads to
            // NETWORK_AVAILABLE and an early return that skips the channel check. An open
            // connection falls through to that check.
            if (AoiRuntime.aoiHandler.getStatus().getServiceState() != AoeState.AOI_GW_DATA_CONNECTION_OPEN) {
                AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
                return START_STICKY;
            }

        }

        Log.showTestInfo("AoeService", intent.getAction() == null ? "" : intent.getAction());
        // The channel check goes on only while a state machine exists, the network is up, a
        // gateway passkey is stored and the socket is not mid-connect; each failed condition only
        // logs.
        if (statusChecker == null) {
            Log.showTestInfo("AoeService", "AOE State Machine is null");
        } else {
            Log.showTestInfo("AoeService", "check connection channel state in");
            if (!NetworkUtil.isNetworkAvailable(this)) {
                Log.showTestInfo("AoeService", "check connection channel,Network is no");
            } else {
                Log.showTestInfo("AoeService", "check connection channel,Network is available..");
                if (AoiPushSetting.readAoiGwPasskey(appContext) == null) {
                    Log.showTestInfo("AoeService", "warn:GwPasskey null");
                } else {
                    if (AoiRuntime.aoiHandler.getStatus().getSocketState() == SocketState.AOE_SOCK_CONNETING) {
                        Log.showTestInfo("AoeService", "check Connection channel is conneting");
                    } else {
                        SocketConnectionBase conn;
                        // When the machine has no connection object, the state is reset to
                        // NETWORK_AVAILABLE, the same as for an unusable connection.
                        if((conn = statusChecker.getConnectionInfo()) != null){
                            if (conn.isConnected()) {
                                // Judge state of connection
                                AoeState state = AoiRuntime.aoiHandler.getStatus().getServiceState();
                                Log.showTestInfo("AoeService", "check connection channel state is " + state);
                                if (state == AoeState.AOI_GW_DATA_CONNECTION_OPEN) {
                                    if (conn instanceof AoiGwConnection) {
                                        AoiGwConnection aoiGWConn = (AoiGwConnection) conn;
                                        // judge value time of heart beat
                                        long sinceHeartbeat = System.currentTimeMillis()
                                                - aoiGWConn.getContext().getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS).getLong(
                                                "heart", 0l);
                                        // The elapsed time is measured from the "heart" timestamp
                                        // in aoe_sp, and a missing value counts as 0 so a
                                        // heartbeat is sent. Example: stored 1,000,000 and now
                                        // 1,600,000 gives 600,000, which is above 590,000 (9 min
                                        // 50 s), so sendHeartbeat runs; at 1,500,000 the gap of
                                        // 500,000 only logs.
                                        if (sinceHeartbeat > 590000l) {
                                            aoiGWConn.sendHeartbeat();
                                        } else {
                                            Log.showTestInfo("AoiGwConnection", "warn====send no:" + sinceHeartbeat);
                                        }
                                    }
                                }
                            } else if (AoiRuntime.aoiHandler.getStatus().getServiceState() != AoeState.AOI_GW_DATA_CONNECTION_OPEN) {
                                // connection not usable and gateway data connection not open: reset
                                Log.showTestInfo("AoeService", "check connection channel state is not normal,need reset");
                                AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);

                            } else {
                                // other,no operate
                                Log.showTestInfo("AoeService", "check connection channel state,def");
                            }
                        }
                        else {
                            Log.showTestInfo("AoeService", "check connection channel state,client is null,need reging..");
                            AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
                        }
                    }
                }

            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is the
        // source of the null intents handled at the top.
        return START_STICKY;
    }

    /**
     * Sets the random intervals,initializes the trackers,starts AoeInitTask,
     * applies the debug setting and fetches the mobile key.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.mustPrint("AoeService", "AoeService OnCreate enter"+getPackageName());

        // A new random draw on each process start. Example: nextInt results 1, 0 and 37 give
        // baseIntervalA 23, baseIntervalB 11 and startOffset 37.
        Random random = new Random();
        baseIntervalA = 22+random.nextInt(2);
        baseIntervalB =11+random.nextInt(2);
        startOffset = random.nextInt(60);

        appContext = getApplicationContext();
        // The tracker gets the application context before load reads its stored data.
        ActionTracker.init(appContext);
        ActionTracker.load();

        // do initialize task at first
        new AoeInitTask(this).execute(new String[0]);

        // debug value stored in the shared preferences,default is false
        boolean debug = getApplicationContext().getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS).getBoolean("Debug", false);
        Log.mustPrint("AoeService", "onCreate ,debug100:" + Log.isDebugOpen() + "," +debug);

        // From API 23 on, the stored Debug value is not applied and Log keeps its current setting;
        // below API 23 Log.setDebug takes the stored value, false if absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("AoeService", "OnCreate log100");
        } else {
            Log.setDebug(debug);
        }

        Log.d("AoeService", "OnCreate,,debug:" + Log.isDebugOpen());
        // The mobile key is requested on every service creation, after logging has been
        // configured.
        MobileKeyApi.getInstance(appContext).fetchMobileKey();

        // The process id is logged to tell apart service instances in separate processes.
        String pid = ",pid:" + android.os.Process.myPid();
        Log.mustPrint("AoeService", "AoeService OnCreate end, " + pid + ",cur:" + getPackageName() + "," + AoeVer.Ver);
    }
    
    /**
     * Builds a "reg" or "uninstallApp" request from the intent extras and dispatches it.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.showTestInfo("AoeService", "==onstartM enter====");
        if (intent == null) {
            Log.showTestInfo("AoeService", "==onstart enter====");
            return;
        }
        // Only intents with a "flag" extra become requests. "packageAdd" maps to "reg", and any
        // other value, including an unexpected one, maps to "uninstallApp".
        String flag = intent.getStringExtra("flag");
        if (flag == null) {
            Log.showTestInfo("AoeService", "==onstart flag null====");
            return;
        }
        String action;
        if ("packageAdd".equals(flag)) {
            action = "reg";
        } else {
            action = "uninstallApp";
        }
        // appId and packageName may be null; they are copied into the request unchecked.
        String appId = intent.getStringExtra("appId");

        String packageName = intent.getStringExtra("packageName");

        AoeRequest task = new AoeRequest();
        task.appId = appId;
        task.type = action;
        task.packageName = packageName;
        task.expireTime = AoeUtil.getExpireTime();

        // All further handling, including rejection when the queue is full or the network is down,
        // happens in dispatchTask.
        dispatchTask(task);
        Log.d("AoeService", "on start package task is:" + task.toString());
    }

    /**
     * request counter
     */
    private static int sequence = 0;

    /**
     * Messenger for communicating with service.
     */
    public Messenger messenger;

    /**
     * Each bind returns the same Messenger binder, so clients talk to IncomingHandler by message.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * The system calls this only if onUnbind returned true; onUnbind here returns the superclass
     * result.
     */
    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.showTestInfo("AoeService", "AoeService onUnbind in:" + getPackageName());
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.showTestInfo("AoeService", "AoeService onDestory in:" + getPackageName());
        // An exception during teardown, such as unregisterReceiver on a receiver never registered,
        // is caught and logged, and killProcess is then skipped.
        try {
            stopAll();

            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            Log.showTestInfo("AoeService", "ondes errr:" + e.getMessage());
        }
        Log.showTestInfo("AoeService", "AoeService onDestory!");
    }

    /**
     * marks the SDK initialized in its settings and creates its directory on external storage
     */
    final void initSynolorDisk() {
        AoiPushSetting.updateAoiInit(1, appContext);
        // mkdirs returns false instead of throwing when the directory exists or storage is
        // unavailable; the result is ignored.
        new File(Environment.getExternalStorageDirectory(), ".AOE").mkdirs();
    }

    /**
     * Start the status of the state machine checker
     */
    public final void startStateMachine() {
        // Each reset step takes the status lock separately, so other threads can see the status
        // between steps. The history is cleared while both the status lock and the history lock
        // are held.
        StatusManager ah = AoiRuntime.aoiHandler;
        synchronized (ah.getStatus()) {
            ah.getStatus().clearPending();
        }
        synchronized (ah.getStatus()) {
            ah.getStatus().deactivate();
        }
        synchronized (ah.getStatus()) {
            ah.getStatus().setServiceState(AoeState.AOE_SERVICE_NOT_RUNNED);
            synchronized (ah.history) {
                ah.history.clear();
            }
        }
        // Any earlier machine is removed and released before the new one is added, so the old one
        // is not left registered beside it.
        stopStateMachine();

        statusChecker = new ConnectionStateMachine(appContext);
        ConnectionStateMachine sc = statusChecker;

        synchronized (ah.listeners) {
            ah.listeners.add(sc);
        }
        AoiRuntime.aoiHandler.setServiceState(AoeState.AOE_SERVICE_RUNNED);
        Log.w("AoeService", "start Status Machine Checker ");
    }

    /**
     * remove listener and release state machine checker
     */
    private synchronized void stopStateMachine() {
        // Does nothing when no machine exists. Otherwise it removes the listener before calling
        // release, and nulls the field so a repeated call is a no-op.
        if (statusChecker != null) {
            StatusManager ah = AoiRuntime.aoiHandler;
            ConnectionStateMachine sc = statusChecker;

            synchronized (ah.listeners) {
                ah.listeners.remove(sc);
            }
            statusChecker.release();
            statusChecker = null;
        }
    }

    /*
     * release the state machine and stop the checker tasks
     */
    private synchronized void stopAll() {
        stopStateMachine();
        if (sendMsgChecker != null) {
            sendMsgChecker.running = false;
        }
        if (sentMsgChecker != null) {
            sentMsgChecker.running = false;
        }
    }

    /**
     * business request enter queue by the entry
     */
    final synchronized void dispatchTask(AoeRequest task) {
        // A full send queue rejects every request with MSG_UP_FULL before any other check. Because
        // the method is synchronized on the service, the queue checks, the sequence increment and
        // enqueue do not interleave between calls.
        if (AoiRuntime.sendQueue.isFull()) {
            try {
                Log.showTestInfo("AoeService", "===warn==callRes full");
                ProcessorUtil.callbackResult(appContext, task.appId, "MSG_UP_FULL",
                        task.content, null);
            } catch (RemoteException e) {
                Log.showTestInfo("AoeService", "==warn===callReserrr:" + e.getMessage());
                e.printStackTrace();
            }
            return;
        }

        // A "reg" for an app already waiting in either queue is dropped with no callback, so
        // duplicate registrations are ignored.
        if ("reg".equals(task.type)) {
            Log.showTestInfo("AoeService", "settask===reg");
            if (AoiRuntime.sendQueue.containsApp(task.appId)) {
                Log.showTestInfo("AoeService", "===warn==settask: checkAoiMsg");
                return;
            }
            if (AoiRuntime.receiveQueue.containsApp(task.appId)) {
                Log.showTestInfo("AoeService", "===warn==settask: checkAoiMsg22");
                return;
            }

            AppRecord appCache;
            // A cached record with a non-empty token skips the network entirely. The token goes
            // back to the app, the app's stored "reg" messages are deleted, stored "notiResp"
            // messages are redelivered, and nothing is queued.
            appCache = AccountCache.getInstance(appContext).getRecord(task.appId);
            if (appCache != null) {
                if (appCache.token != null && !appCache.token.equals("")) {
                    try {
                        Log.showTestInfo("AoeService", "return tk");
                        ProcessorUtil.callbackRegister(appContext, appCache.appId, "reg", appCache.token,
                                appCache.secondAppId);

                        int deleted = MsgDao.getInstance(appContext).deleteByAppAndType(appCache.appId,"reg");

                        Log.showTestInfo("AoeService", "del" + deleted);

                    } catch (RemoteException e) {
                        Log.showTestInfo("AoeService", "call errr:" + e.getMessage());
                        ProcessorUtil.saveMessageAndWakeUp(appContext, appCache.appId, "reg",
                                appCache.token.getBytes(), null, null, null, appCache.secondAppId);
                        e.printStackTrace();
                    }
                    // Each stored notiResp message is deleted by msgId only after its callback
                    // succeeds; a failed callback saves it again with its push fields.
                    List<AoiMsg> msgs = MsgDao.getInstance(appContext)
                            .queryByAppId(task.appId);
                    if (msgs.size() > 0) {
                        for (AoiMsg m : msgs) {
                            if ("notiResp".equals(m.type)) {

                                try {
                                    ProcessorUtil.callbackNotification(appContext, appCache.appId,
                                            Integer.parseInt(m.pushType), m.pushProperty, "notiResp",
                                            m.content, m.msgId, m.taskId);

                                    Log.showTestInfo("AoeService","warn===success?====="+m.msgId+"----"+m.id);
                                    int handled = MsgDao.getInstance(appContext).deleteByMsgId(m.msgId);

                                    Log.showTestInfo("AoeService", "delhandled:" + handled);
                                } catch (RemoteException e) {
                                    Log.showTestInfo("AoeService",
                                            "call errr100:" + e.getMessage());
                                    ProcessorUtil.saveMessageAndWakeUp(appContext, appCache.appId,
                                            "notiResp", m.content,
                                            m.pushProperty, m.pushType, m.msgId, m.taskId);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }else{
                        Log.showTestInfo("AoeService", "===app no cache====" + appCache);
                    }
                    // With a token in cache the method returns here even if no stored messages
                    // were found.
                    return;
                }
                // A record without a token, a missing record or a type other than "reg" all
                // continue to the network path below.
                Log.showTestInfo("AoeService", "===warn===== findapp===token null:"
                        + appCache);
            } else {
                Log.showTestInfo("AoeService", "warn ===app null:" + task.appId);
            }
        } else {
            Log.showTestInfo("AoeService", "====warn======type:" + task.type);
        }

        // Without a network, every remaining request is answered NO_NETWORK and dropped.
        if (!NetworkUtil.isNetworkAvailable(appContext)) {
            try {
                Log.showTestInfo("AoeService", "call ==nonet");
                ProcessorUtil.callbackResult(appContext, task.appId, "NO_NETWORK",
                        task.content, null);
            } catch (RemoteException e) {
                Log.showTestInfo("AoeService", "call errr101:" + e.getMessage());
                e.printStackTrace();
            }
            return;
        }

        boolean stopApp = false;

        if (AoeService.pushPaused || AoeService.pushStopped) {
            stopApp = false;
        } else {
            // replyPostFailed returns true only for "post" requests that lack gateway info or
            // passkey; every other request continues.
            stopApp = replyPostFailed(task);
        }

        // judge if stop apps,if not stop app and check state of connection of UG
        if (stopApp) {
            Log.showTestInfo("AoeService", "===back:" + stopApp);
            return;
        } else if (AoiRuntime.aoiHandler.getStatus().getSocketState() == SocketState.AOE_SOCK_DISCONNECTED && "post".equals(task.type)) {
            // as the application initiative requests for connection
            Log.showTestInfo("AoeService", "===Post===setstate");
            AoiRuntime.aoiHandler
                    .setServiceState(AoeState.NETWORK_AVAILABLE);
        }
        // The static counter gives each queued request a string id: "1" first, then "2", and so
        // on, shared by task.seq and entry.msgId. It lives only in memory, so numbering restarts
        // at 1 in each new process.
        sequence++;
        task.seq = String.valueOf(sequence);
        AoiMessageEntry entry = new AoiMessageEntry();
        entry.msgId = task.seq;
        entry.expireTime = task.expireTime;
        entry.payload = task;
        // The message is encoded before queueing, so consumers of sendQueue receive the request
        // together with its built message.
        entry.message = AoeService.encoder.buildMessage(task,appContext);
        AoiRuntime.sendQueue.enqueue(entry);
    }

    /**
     * replay a failed request
     *
     * @param queueMsg
     *            suspended application msg
     * @return true if a "post" request was answered with POSTFAILD
     */
    private boolean replyPostFailed(AoeRequest queueMsg) {
        // Example: a "post" with gateway info stored but a null passkey gets POSTFAILD and returns
        // true, while a "reg" in the same state returns false. A failed callback still returns
        // true.
        boolean stopApp = false;

        if ((AoiPushSetting.readAoiGwInfo(appContext) == null || AoiPushSetting
                .readAoiGwPasskey(appContext) == null)
                && "post".equals(queueMsg.type)) {
            stopApp = true;
            try {
                ProcessorUtil.callbackResult(appContext, queueMsg.appId, "POSTFAILD",
                        queueMsg.content, null);
            } catch (RemoteException e) {
                Log.showTestInfo("AoeService", "call errr105:" + e.getMessage());
                e.printStackTrace();
            }
        }
        return stopApp;
    }

    /**
     * Watchdog callback that only logs.
     */
    @Override
    public final void onSenderStalled() {
        Log.showTestInfo("AoeService", "resetMessageSend");

    }

    /**
     * Watchdog callback that only logs.
     */
    @Override
    public final void onHeartBeat() {
        Log.showTestInfo("AoeService", "resetGwConnection");

    }

    /**
     * clears the listeners,restarts the state machine and sets the network state
     */
    @Override
    public final void onRecover() {
        // Unlike startStateMachine, which removes only this service's machine, recovery first
        // clears every listener on the shared StatusManager. It then rebuilds the machine and sets
        // the state from current network availability.
        Log.showTestInfo("AoeService", "reset serv");
        StatusManager as = AoiRuntime.aoiHandler;
        synchronized (as.listeners) {
            as.listeners.clear();
        }
        // The machine is released here, so the stopStateMachine call inside startStateMachine
        // finds null and does nothing.
        if (statusChecker != null) {
            statusChecker.release();
            statusChecker = null;
        }

        startStateMachine();
        if (NetworkUtil.isNetworkAvailable(appContext)) {
            AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
        } else {
            Log.showTestInfo("AoeService", "reset----net isno");
            AoiRuntime.aoiHandler
                    .setServiceState(AoeState.NETWORK_NOT_AVAILABLE);
        }
    }

    /**
     * registers the service's broadcast receivers
     */
    static void registerReceivers(AoeService service) {
        // Set before registering, so that the first CONNECTIVITY_ACTION start intent afterwards is
        // processed immediately.
        service.pendingNetworkChange = true;
        IntentFilter filter;
        (filter = new IntentFilter()).addAction("com.synolor.aoe.sms.reconnection");
        filter.addAction("com.synolor.aoe.nocard.sleep.closed");
        filter.addAction("com.synolor.aoe.prod.wakeupsys.timeout");
        filter.addAction("com.synolor.aoe.prod.wakeupsys.allregtimeout");
        filter.addAction("com.synolor.aoe.dns.sleep");
        filter.addAction("com.synolor.aoe.pass.sleep");
        filter.addAction("com.synolor.aoe.sendMessage");
        filter.addAction("com.aoe.action.TO_STOP_AOESERVICE");
        // TIME_TICK is broadcast every minute and delivered only to receivers registered in code,
        // as here.
        filter.addAction("android.intent.action.TIME_TICK");
        // Priority affects only the delivery order of ordered broadcasts.
        filter.setPriority(Integer.MAX_VALUE);
        // connectivityReceiver is the receiver that onDestroy unregisters.
        service.registerReceiver(service.connectivityReceiver, filter);
        IntentFilter wakeUpFilter;
        (wakeUpFilter = new IntentFilter()).addAction("com.synolor.aoe.prod.wakeupsys");
        wakeUpFilter.addAction("com.synolor.aoe.nocard.sleep");
        // The wake-up and business receivers are created inline; the service keeps no reference to
        // them.
        service.registerReceiver(new WakeUpSysReceiver(), wakeUpFilter);
        IntentFilter businessFilter;
        (businessFilter = new IntentFilter()).addAction("com.cmcc.aoe.business.report");
        service.registerReceiver(new BusinessReceiver(), businessFilter);
    }
}
