/*
 * Times out queued send requests in a background loop. While the shared queue is non-empty, it
 * sleeps until the head entry is due and then handles the entry only if it is still queued.
 * Entries with app id 999999999998 are removed and passed to report writing. All other entries get
 * a failure callback, or are saved with a wake-up if the callback throws, and are then removed.
 * Once the queue is empty, the thread blocks on awaitChange, and an interrupt there ends it.
 */
package com.cmcc.aoe.gateway;

import android.content.Context;
import android.os.RemoteException;

import com.cmcc.aoe.business.ReportStarter;
import com.cmcc.aoe.data.AoiMessageEntry;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.ProcessorUtil;

/**
 * Background thread that times out queued send requests. Each entry's expireTime holds its due time
 * in epoch milliseconds.
 */
public final class SendMsgChecker extends Thread {
    private Context context = null;
    /**
     * Checked only at the top of the outer loop. Clearing it takes effect after the queue drains
     * and awaitChange returns.
     */
    public boolean running = true;

    public SendMsgChecker(Context ctx) {
        this.context = ctx;
    }

    @Override
    public final void run() {
        while (this.running) {
            while (AoiRuntime.sendQueue.size() > 0) {
                if (AoiRuntime.sendQueue.isFull()) {
                    Log.showTestInfo("SendMsgCheckerTimeOut", " send queue full 500");
                }
                AoiMessageEntry task = AoiRuntime.sendQueue.peek();
                // The expireTime string is parsed as an epoch-ms due time. For example, a due time
                // 1500 ms ahead gives a 1500 ms sleep. An overdue entry gives a negative value,
                // and Thread.sleep then throws IllegalArgumentException, which is caught, so the
                // entry is handled at once.
                long needsleep = Long.parseLong(task.expireTime) - System.currentTimeMillis();
                try {
                    // An interrupt during this sleep is also caught and printed, and it does not
                    // end the loop.
                    Thread.sleep(needsleep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An entry removed from the queue while this thread slept is skipped, and the loop
                // moves on to the new head.
                if (AoiRuntime.sendQueue.snapshot().contains(task)) {
                    AoeRequest data = task.payload;
                    if (data.appId.equals("999999999998")) {
                        // This entry is removed by msgId before its content is passed to
                        // ReportStarter as a string.
                        AoiRuntime.sendQueue.removeById(task.msgId);
                        ReportStarter.startWriting(this.context, new String(data.content));
                    } else {
                        Log.showTestInfo("SendMsgCheckerTimeOut", "type:" + data.type + ",appid:" + data.appId + " send time out");
                        try {
                            // Reports the request type with "FAILD" appended. If the callback
                            // throws RemoteException, the message is saved and the app is woken
                            // instead.
                            ProcessorUtil.callbackResult(this.context, data.appId, data.type + "FAILD", data.content, null);
                        } catch (RemoteException e2) {
                            ProcessorUtil.saveMessageAndWakeUp(this.context, data.appId, data.type, data.content, null, null, null, null);
                        }
                        AoiRuntime.sendQueue.remove(task);
                    }
                }
            }
            try {
                // Blocks until the queue changes. An interrupt here breaks out of the outer loop
                // and ends the thread.
                AoiRuntime.sendQueue.awaitChange();
            } catch (InterruptedException e3) {
                e3.printStackTrace();
                break;
            }
        }
        this.running = false;
    }
}
