/*
 * Handles requests that client processes send to the service through a Messenger, switching on
 * msg.what. Cases 1, 7, 30 and 60 store the client's replyTo messenger in the static
 * AoeService.sessionMap under a key built from the message bundle. Post (7) and registration (30)
 * requests become AoeRequest objects handed to service.dispatchTask. Query 60 answers at once with
 * message 63, and 24 only logs.
 */
package com.cmcc.aoe;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.gateway.AoiGwConnection;
import com.cmcc.aoe.gateway.SocketConnectionBase;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

final class IncomingHandler extends Handler {
	final AoeService service;
	IncomingHandler(AoeService service){
		this.service = service;
	}
	@Override
	public final void handleMessage(Message msg) {
        Log.w("AoeService", "IncomingHandler msg.what:" + msg.what);
        Log.showTestInfo("AoeService", "hand101:" + msg.what + ",cur" + service.getPackageName());
        String appid;
        Bundle data;
        switch (msg.what) {
        // client registers its messenger
        case 1: {
        	data = msg.getData();
            appid = data.getString("appid");
            
            Log.showTestInfo("AoeService", "Mclients put appid is " + appid);
            
            // Registration keeps the first messenger stored for a bundle key and ignores later
            // ones. Cases 7, 30 and 60 instead overwrite the entry, so replies go to the most
            // recent sender.
            if (!AoeService.sessionMap.containsKey(AoeUtil.buildBundleKey(data))){
            	AoeService.sessionMap.put(AoeUtil.buildBundleKey(data), msg.replyTo);
            }
            else{
            	Log.showTestInfo("AoeService", "Mclients put ignore is "+ "");
            }
        	return;
        }
        case 7: {
        	data = msg.getData();
            //Send post message
            Log.showTestInfo("AoeService", "post100" + data.getString("appid"));
            AoeService.sessionMap.put(AoeUtil.buildBundleKey(data), msg.replyTo);
            // The post payload travels as raw bytes under "postData". The expiry comes from
            // AoeUtil.getExpireTime when the request is built, not when it is sent.
            AoeRequest postTask = new AoeRequest();
            postTask.appId = data.getString("appid");
            postTask.type = "post";
            postTask.content = data.getByteArray("postData");
            postTask.expireTime = AoeUtil.getExpireTime();
            service.dispatchTask(postTask);
        	return;
        }
        case 24: {
            Log.showTestInfo("AoeService", "_UNREG100");
        	return;
        }
        case 30: {
        	data = msg.getData();
            appid = data.getString("appid");
            Log.showTestInfo("AoeService", "appreg:" + appid);
            AoeService.sessionMap.put(AoeUtil.buildBundleKey(data), msg.replyTo);
            // Same shape as a post request, but it carries the client's package name instead of a
            // payload.
            AoeRequest appregTask = new AoeRequest();
            appregTask.appId = data.getString("appid");
            appregTask.type = "reg";
            appregTask.packageName = data.getString("package");
            appregTask.expireTime = AoeUtil.getExpireTime();
            service.dispatchTask(appregTask);
        	return;
        }

        // query request, answered with message 63
        case 60: {
            data = msg.getData();
            Log.showTestInfo("AoeService", "handle messageevent====" + data.getString("appid"));
            AoeService.sessionMap.put(AoeUtil.buildBundleKey(data),
                    msg.replyTo);
            Messenger replyTo = msg.replyTo;
            // The reply is built before branching on arg1, so every sub-case, including unknown
            // ones, sends message 63 with the caller's arg1 echoed back. Only 64 and 66 attach the
            // bundle, so replies for 65, 22 and unknown codes carry no appid.
            Message reply = Message.obtain(null,
                    63, msg.arg1, 0);
            Bundle bundle = new Bundle();

			bundle.putString("appid", data.getString("appid"));

            // Codes follow a pattern: 1xxx for service, 3xxx for network and 20xx for registration
            // steps. In 20xx the tens digit selects DNS (1), passkey (2) or gateway (3), and the
            // last digit gives success 0, in progress 1, failed 2, timeout 3. For example,
            // AOI_PASSKEY_GET_FAILED gives 2022. States not listed leave the code at 0.
            int statecode = 0;
            if (msg.arg1 == 64) {
                // query connection state
                AoeState state = AoiRuntime.aoiHandler.getStatus().getServiceState();
                switch (state) {
                    case AOE_SERVICE_RUNNED:
                        statecode = 1000;
                        break;
                    case AOE_SERVICE_NOT_RUNNED:
                        statecode = 1001;
                        break;
                    case NETWORK_AVAILABLE:
                        statecode = 3000;
                        break;
                    case NETWORK_NOT_AVAILABLE:
                        statecode = 3001;
                        break;
                    case AOI_DNS_REGING:
                        statecode = 2011;
                        break;
                    case AOI_DNS_REG_SUCC:
                        statecode = 2010;
                        break;
                    case AOI_DNS_REG_FAILED:
                        statecode = 2012;
                        break;
                    case AOI_DNS_REG_TIMEOUT:
                        statecode = 2013;
                        break;
                    case AOI_PASSKEY_GETTING:
                        statecode = 2021;
                        break;
                    case AOI_PASSKEY_GET_SUCC:
                        statecode = 2020;
                        break;
                    case AOI_PASSKEY_GET_FAILED:
                        statecode = 2022;
                        break;
                    case AOI_PASSKEY_GET_TIMEOUT:
                        statecode = 2023;
                        break;
                    case AOI_GW_REGING:
                        statecode = 2031;
                        break;
                    case AOI_GW_DATA_CONNECTION_OPEN:
                        statecode = 2030;
                        break;
                    case AOI_GW_REG_TIMEOUT:
                        statecode = 2033;
                        break;
                    default:
                        break;
                }
                bundle.putInt("state", statecode);
                Log.showTestInfo("AoeService", "Query state is:" + state);
                reply.setData(bundle);
            } else if (msg.arg1 == 65) {
                // tick
                Log.showTestInfo("AoeService", "===== tick");
                // With no statusChecker the tick only replies. A connection that is not an
                // AoiGwConnection, null included, gets no heartbeat and instead resets the state
                // to NETWORK_AVAILABLE.
                if (service.statusChecker != null) {
                    SocketConnectionBase connection =service.statusChecker.getConnectionInfo();
                    if (connection != null && connection instanceof AoiGwConnection) {
                        Log.showTestInfo("AoeService", "force send heart Meaage");
                        AoiGwConnection conn = (AoiGwConnection) connection;
                        conn.sendHeartbeat();
                    } else {
                        AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
                    }
                }
            } else if (msg.arg1 == 66) {
                // token lookup
                AppRecord reqitem = AccountCache.getInstance(service.appContext).getRecord(data.getString("appid"));
                // The token is added only when a record exists and its token is non-empty.
                // Otherwise the bundle holds just appid, so a missing "token" key means none was
                // found.
                if (reqitem != null && !TextUtils.isEmpty(reqitem.token)) {
                    Log.d("AoeService", "findtok:" + reqitem.token);
                    bundle.putString("token", reqitem.token);
                } else {
                    Log.d("AoeService", "findtok null");
                }
                reply.setData(bundle);
            }
            else if (msg.arg1 == 22) {
            	Log.showTestInfo("AoeService", "aoe check :" + msg.what);
            }else {
                Log.showTestInfo("AoeService", "aoe hasnohandle :" + msg.what);
            }
            // A failed send is only logged, and the messenger stays in sessionMap under its key.
            try {
                replyTo.send(reply);
            } catch (RemoteException e) {
                Log.e("AoeService", "send errr123:" + e.getMessage());
                e.printStackTrace();
            }
            return;
        }
        // Any other what value goes to Handler.handleMessage, which does nothing by default.
        default:
        	Log.showTestInfo("AoeService", "def1020");
            super.handleMessage(msg);
            return;
        }
    }
}
