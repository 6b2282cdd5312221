/*
 * Delivers one status copy to one listener on its own thread.
 */
package com.cmcc.aoe.data;

import com.cmcc.aoe.watchdog.WatchDog;
import com.cmcc.aoe.watchdog.ThreadType;

final class StatusNotifyThread extends Thread {
	
	final StatusManager manager;
	
	ConnectionStatus status 	= null;
	StatusListener listener = null;

	public StatusNotifyThread(StatusManager manager, ConnectionStatus status, StatusListener listener) 
	{
		super();
		this.manager = manager;
		this.status = status;
		this.listener = listener;
	}

	@Override
	public final void run() 
	{		
		// Registration happens before the null checks, so even a thread that delivers nothing is
		// registered; onStatusChanged then runs on this thread.
		WatchDog.register( this, ThreadType.EStatusMachineChecker );		
		
		if( listener == null )
		{
			return;
		}
		
		if( status == null )
		{
			return;
		}
		
		listener.onStatusChanged(status);
	}
}
