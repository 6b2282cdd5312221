/*
 * Runnable that logs and then kills each process ID in the given array in array order, through
 * android.os.Process.killProcess; an empty array does nothing.
 */
package com.cmcc.aoe.receiver;

import com.cmcc.aoe.util.Log;

final class ProcessKillTask implements Runnable {
	final RebindReceiver	receiver;
	final int[]				pids;

	ProcessKillTask(RebindReceiver receiver, int[] pids) {
		super();
		this.receiver = receiver;
		this.pids = pids;
	}

	@Override
	public final void run() {
		for (int i = 0; i < pids.length; i++) {
			Log.showTestInfo(RebindReceiver.class.getSimpleName(),
					"kill:"+pids[i]);
			android.os.Process.killProcess(pids[i]);
		}
	}
}
