/*
 * Opens a short connection whose only job, once the socket is ready, is to start a DnsRegTask that
 * sends the DNS registration. Replies are handled by DnsMessageProcessor.
 */
package com.cmcc.aoe.gateway;

import android.content.Context;

import com.cmcc.aoe.net.SocketListener;
import com.cmcc.aoe.processor.DnsMessageProcessor;
import com.cmcc.aoe.watchdog.ThreadType;
import com.cmcc.aoe.watchdog.WatchDog;

public final class AoiGwInfoGetter extends SocketConnectionBase {
    private final String logTag = "AoiGwInfoGetter";
    /**
     * Set and replaced by DnsRegTask after each successful write.
     */
    TimeoutChecker timeoutChecker;

    public AoiGwInfoGetter(SocketListener socketListener, Context ctx) {
        super(socketListener, ctx);
        this.messageHandler = new DnsMessageProcessor(this);
    }

    @Override
    protected final void beforeConnect() {
        WatchDog.register(Thread.currentThread(), ThreadType.EAoiGwInfoGetter);
    }

    @Override
    public final boolean connect(String ip, int port) {
        return connect(ip, port, false);
    }

    @Override
    protected final void onReady() {
        // The registration is sent on its own thread, so onReady returns at once.
        new DnsRegTask(this).start();
    }

    @Override
    protected final void onDisconnected() {
    }

    @Override
    public final void close() {
        super.close();
    }
}
