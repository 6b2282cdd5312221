/*
 * Runs one connection attempt on a daemon thread, calling the worker's runConnection only if
 * closeSocket has not cleared running before the thread starts.
 */
package com.cmcc.aoe.gateway;

import com.cmcc.aoe.util.Log;

class SocketLauncher extends Thread {

    boolean running = true;
    final SocketWorker worker;

    public SocketLauncher(SocketWorker socketWorker) {
        super("socket launcher Thread,Thread'id is:" +
                Thread.currentThread().getId());
        this.worker = socketWorker;
        running = true;
    }
    @Override
    public void run() {
        if (isRunning())
            worker.runConnection();
        else
        	Log.showTestInfo("SocketWorker", "socket launcher Thread is stop");
    }
    private boolean isRunning() {
        // The class-wide lock matches the one closeSocket takes when it clears running.
        synchronized (SocketLauncher.class) {
            return running;
        }
    }
}
