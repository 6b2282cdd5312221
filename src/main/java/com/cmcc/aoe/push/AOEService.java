/*
 * Android service shell that delegates push work to an AOEServiceImpl created in onCreate. Start
 * requests go to handleStart and destruction goes to shutdown. Bound clients talk through a
 * Messenger whose MessageHandler holds this service. onStartCommand returns START_STICKY, so the
 * system recreates the service after killing it.
 */
package com.cmcc.aoe.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.cmcc.aoe.core.AOEServiceImpl;
import com.cmcc.aoe.core.MessageHandler;
import com.cmcc.aoe.log.AOELog;

/**
 * AOE推送服务
 *
 */
public class AOEService extends Service{
	/**
	 * 本类继承了Service且与{@link com.cmcc.aoe.core.AOEServiceImpl}
	 * 对应，聚合了推送需要的功能
	 */
	
	/**
	 * 推送服务的实现类
	 */
	private AOEServiceImpl implement;
	
	/**用于在AOEService与AOEService客户端间相互通信所需的Messenger*/
    final Messenger messenger = new Messenger(new MessageHandler(this));

	@Override
	public IBinder onBind(Intent arg0) {
		AOELog.debug("AOESERVICES", "onBind()");		
		return messenger.getBinder();
	}	

	@Override
	public void onCreate() {
		super.onCreate();

	    if (this.implement == null)
	    {
	      this.implement = new AOEServiceImpl(this);
	    }
	    AOELog.debug("AOESERVICES", "onCreate end ");
	}
	
	@Override
	public void onStart(Intent i, int startId) {
	    if (this.implement != null)
	    {
	      this.implement.handleStart(i, startId);
	    } else {
	        AOELog.debug("AOESERVICES", "onStart mImplement is null");		
	    }
	  }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AOELog.debug("AOESERVICES", "onStartCommand()");
		// Both start paths go through onStart, so they share the same null-checked dispatch.
		onStart(intent, startId);
		// After a sticky restart the system may deliver a null intent, which reaches handleStart
		// unchanged.
		return AOEService.START_STICKY;
	}

	@Override
	public void onDestroy() {
		AOELog.info("AOESERVICES","onDestroy");	
		// call super onDestroy
		super.onDestroy();
		// shutdown implement
	    if (this.implement != null)
	    {
	      this.implement.shutdown();
	    } else {
	        AOELog.debug("AOESERVICES", "onDestroy mImplement is null");		
	    }
	}
	
	/**
	 * Get AOE service implement
	 * 
	 */
	public AOEServiceImpl getImplement() {
		return implement;
	}
}
