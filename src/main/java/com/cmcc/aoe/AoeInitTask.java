/*
 * Runs the service's start-up sequence on a background thread. initService registers the service
 * as the WatchDog listener, starts its state machine, registers receivers and initialises disk
 * storage, then creates the send and sent message checkers, stores them on the service and starts
 * them.
 */
package com.cmcc.aoe;

import android.os.AsyncTask;

import com.cmcc.aoe.gateway.SendMsgChecker;
import com.cmcc.aoe.gateway.SentMsgChecker;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.watchdog.WatchDog;

final class AoeInitTask extends AsyncTask {
	final AoeService service;
	AoeInitTask(AoeService service){
		this.service = service;
	}
	@Override
	protected final void onCancelled(){
		super.onCancelled();
	}
	@Override
	protected final void onPreExecute(){
		super.onPreExecute();
	}
	/**
	 * The checkers are assigned to the service's fields before start is called, so they can be
	 * reached through the service once they run. The returned null is the task's only result.
	 */
	private String initService(){
		WatchDog.setListener(service);
		service.startStateMachine();
		AoeService.registerReceivers(service);
		Log.showTestInfo("AoeService", "AoeInit in");
		service.initSynolorDisk();
		service.sendMsgChecker = new SendMsgChecker(service);
		service.sendMsgChecker.start();
		service.sentMsgChecker = new SentMsgChecker(service);
		service.sentMsgChecker.start();
		return null;
	}

	@Override
	protected final Object doInBackground(Object[] arg0) {
		return initService();
	}
}
