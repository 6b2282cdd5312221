/*
 * Watches queued outgoing messages for expiry on its own thread: it sleeps until the head entry's
 * deadline, and if that entry is still queued it treats the send as timed out, reports failure to
 * the owning app and removes it. Once the queue is empty it waits for a change. The loop stops
 * when running is cleared or an interrupt arrives during that wait; an interrupt during the sleep
 * is caught and ignored.
 */
package com.cmcc.aoe.gateway;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.aoe.business.ReportStarter;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiMessageEntry;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ProcessorUtil;

public final class SentMsgChecker extends Thread {
	private Context context;

	public boolean running = true;

	public SentMsgChecker(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		while (running) {
			while (AoiRuntime.receiveQueue.size() > 0) {
				if (AoiRuntime.receiveQueue.isFull()) {
					Log.showTestInfo("SentMsgCheckerTimeOut", " sent queue full 500");
				}
				AoiMessageEntry msgEntry = AoiRuntime.receiveQueue.peek();
				// expireTime holds the deadline as epoch millis in text; for a deadline of 10000 and
				// now 9200, this sleeps 800 ms. A past deadline gives a negative value, sleep
				// throws, and the entry is checked at once.
				long sleepTime = Long.parseLong(msgEntry.expireTime) - System.currentTimeMillis();
				try {
					Thread.sleep(sleepTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// An entry that left the queue during the sleep is skipped, and the next head is
				// peeked on the following pass.
				boolean isSntMsgTimeOut = AoiRuntime.receiveQueue.snapshot().contains(msgEntry);
				if (isSntMsgTimeOut) {
					AoeRequest request = msgEntry.payload;
					String appId = request.appId;
					String type = request.type;
					// Entries for this one app id are not reported as failures: they are removed
					// by id, their content goes to ReportStarter, and continue skips the rest.
					if (appId.equals("999999999998")) {
						AoiRuntime.receiveQueue.removeById(msgEntry.msgId);
						ReportStarter.startWriting(context, new String(request.content));
						continue;
					}

					Log.showTestInfo("SentMsgCheckerTimeOut", "type:" + type + ",appid:" + appId + " sent time out");

					// Only an open data connection is moved to registration timeout; any other
					// service state is kept.
					if (AoiRuntime.aoiHandler.getStatus().getServiceState() == AoeState.AOI_GW_DATA_CONNECTION_OPEN) {
						AoiRuntime.aoiHandler.setServiceState(AoeState.AOI_GW_REG_TIMEOUT);
					}

					try {
						// The callback type is the request type with FAILD appended; if the remote
						// call fails, the message is saved for the app instead.
						ProcessorUtil.callbackResult(context, appId, (type + "FAILD"), request.content, null);
					} catch (RemoteException e) {
						ProcessorUtil.saveMessageAndWakeUp(context, appId, type, request.content, null, null, null, null);
					}

					AoiRuntime.receiveQueue.remove(msgEntry);
				}
			}
			try {
				AoiRuntime.receiveQueue.awaitChange();
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		running = false;
	}
}
