/*
 * Requests the gateway passkey. Once the socket is ready, it tracks a "passkeyreg" request, sends
 * a PASS message carrying the device's LID and starts a TimeoutChecker bound to that request.
 * Replies are handled by GwPasskeyMessageProcessor, and failed writes are reported with status 17.
 */
package com.cmcc.aoe.gateway;

import android.content.Context;

import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.net.SocketListener;
import com.cmcc.aoe.processor.GwPasskeyMessageProcessor;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.watchdog.ThreadType;
import com.cmcc.aoe.watchdog.WatchDog;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;

public final class AoiGwPasskeyGetter extends SocketConnectionBase {
    /**
     * Holds the checker for the latest PASS. Any earlier checker is interrupted before it is
     * replaced.
     */
    TimeoutChecker timeoutChecker;

    public AoiGwPasskeyGetter(SocketListener socketListener, Context ctx) {
        super(socketListener, ctx);
        this.messageHandler = new GwPasskeyMessageProcessor(this);
    }

    @Override
    protected final void beforeConnect() {
        WatchDog.register(Thread.currentThread(), ThreadType.EAoiGwPasskeyGetter);
    }

    @Override
    public final boolean connect(String ip, int port) {
        // This is the only connection shown here that passes true as the third argument.
        return connect(ip, port, true);
    }

    @Override
    protected final void onReady() {
        // The request is tracked before the write, so a reply that arrives quickly can be matched
        // against it.
        AoeRequest task = new AoeRequest();
        task.type = "passkeyreg";
        task.expireTime = AoeUtil.getExpireTime();
        ActionTracker.getInstance(this.context).mark("passkeyreg");
        ActionTracker.getInstance(this.context).add(task);
        PASS pass = new PASS();
        String lid = AoiPushSetting.readLidFace(this.context, AoeUtil.checkAoeConfig(this.context), null);
        pass.setID(new StringBuilder("LID=").append(lid).toString());
        pass.setMSEQ(BaseFactory.getM_SEQ());
        try {
            // Uses the base-class write rather than a locked, encrypting writeMessage like the one
            // in AoiGwConnection.
            write(pass);
            // The new checker is started only after write succeeds. On failure, status 17 is
            // reported and no timeout runs.
            if (this.timeoutChecker != null) {
                this.timeoutChecker.interrupt();
                this.timeoutChecker = null;
            }
            this.timeoutChecker = new TimeoutChecker(this.context);
            this.timeoutChecker.aoeTask = task;
            this.timeoutChecker.start();
        } catch (AOIException e) {
            notifyStatus(17, "Write-->AOIException:" + e.getMessage());
        }
    }

    @Override
    protected final void onDisconnected() {
    }
}
