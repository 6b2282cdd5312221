package com.cmcc.aoe.gateway;

import com.cmcc.aoe.util.Log;

import java.net.Socket;
import java.util.concurrent.Semaphore;

/**
 * One-shot thread for a timed writeData. It writes once and keeps any exception for the caller.
 */
final class SocketWriter extends Thread {

    final SocketWorker worker;
	Socket socket;
	byte[] data;
    /**
     * Contains the exception thrown in the writing thread, if any
     */
    Exception exception = null;

    /**
     * Starts with no permits. run releases one, so the caller knows the thread started before
     * timing its join.
     */
    Semaphore semaphore = new Semaphore(0);

    public SocketWriter(SocketWorker worker) {
        super("AOE socket Writer,Thread'id is:"
                + Thread.currentThread().getId());
        this.worker = worker;
    }

    /**
     * Writes the data to the socket. If an exception is thrown, store it so
     * that it may be rethrown on the calling thread.
     */
    @Override
    public final void run() {
        try {
            semaphore.release();
            Log.showTestInfo("SocketWorker", Thread.currentThread().toString());
            Log.showTestInfo("SocketWorker","start to write data..");
    		socket.getOutputStream().write(data);
            
    		Log.showTestInfo("SocketWorker","write data is success");
        } catch (Exception t) {
            Log.showTestInfo("SocketWorker", Thread.currentThread().toString());
            Log.showTestInfo("SocketWorker","SocketWriter write Exception");
            // Stored under this lock, which writeData also holds when reading it.
            synchronized (this) {
                this.exception = t;
            }
        }
    }
}
