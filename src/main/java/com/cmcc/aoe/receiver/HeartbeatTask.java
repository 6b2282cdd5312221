/*
 * Runnable that WakeUpSysReceiver gives to an executor, so the gateway heartbeat is sent outside
 * the receiver's own onReceive call.
 */
package com.cmcc.aoe.receiver;

import com.cmcc.aoe.gateway.AoiGwConnection;

final class HeartbeatTask implements Runnable {
	final WakeUpSysReceiver	receiver;
	final AoiGwConnection	gateway;

	HeartbeatTask(WakeUpSysReceiver receiver, AoiGwConnection gateway) {
		super();
		this.receiver = receiver;
		this.gateway = gateway;
	}

	@Override
	public final void run() {
		gateway.sendHeartbeat();
	}
}
