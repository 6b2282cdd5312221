/*
 * Reacts to two actions. On the wake-up action, it queues a heartbeat on the shared executor using
 * the static current gateway connection. On the no-card sleep action, it records network
 * availability in the shared handler state and then broadcasts a "closed" intent limited to its
 * own package. A packname extra that differs from this package is only logged, and handling goes
 * on as usual.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.gateway.AoiGwConnection;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;

public class WakeUpSysReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		String appid= intent.getStringExtra("com.synolor.aoe.prod.wakeupsys");
		action=intent.getAction();
		String packname=intent.getStringExtra("com.synolor.aoe.bundlekey.packname");
		Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "onReceive action :"+action+",appid:"+appid+",cur"+context.getPackageName()+"");
		if(!context.getPackageName().equals(packname)){
			Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "warn packerror:"+packname);
		}
		if("com.synolor.aoe.prod.wakeupsys".equals(action))
		{
			// Read once into a local, so the null check and the task use the same connection even
			// if the static field changes.
			AoiGwConnection connection = AoiGwConnection.current;
			if(connection!=null)
			{
				Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "onReceive send heart");
				// The heartbeat is sent on AoiRuntime.executor, not on the broadcast thread.
				AoiRuntime.executor.execute(new HeartbeatTask(this,connection));
			}else
			{
				Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "onReceive send heart===error gw null");
			}
		}else if ("com.synolor.aoe.nocard.sleep".equals(action)){
			Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "onReceive nocard sleep"+context.getPackageName());
			// When the gateway data connection is already open, the state is left as it is and no
			// "closed" broadcast is sent.
			if(AoiRuntime.aoiHandler.getStatus().getServiceState()==AoeState.AOI_GW_DATA_CONNECTION_OPEN){
				Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "state conopen=======");
				return;
			}
			
			if(NetworkUtil.isNetworkAvailable(context))
			{
				
				AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
				Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "setstate netyes=======");
				
						
			}else
			{
				
				Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "setstate netno=======");
					AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_NOT_AVAILABLE);
			}
			Log.showTestInfo(WakeUpSysReceiver.class.getSimpleName(), "onReceive sendbroadto======="+context.getPackageName());
			
			Intent cmd=new Intent("com.synolor.aoe.nocard.sleep.closed");
			// setPackage limits delivery of the "closed" intent to this app's own receivers.
			cmd.setPackage(context.getPackageName());
			context.sendBroadcast(cmd);
			return;
			
		}
	}

}
