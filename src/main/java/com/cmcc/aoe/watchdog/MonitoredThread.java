/*
 * Wraps a thread registered with WatchDog, keeping any uncaught exception in error and answering
 * whether its tick has gone stale. The constructor installs this object as the thread's
 * uncaught-exception handler, and WatchDog later reads error and isExpired to decide what to do
 * with the entry. isExpired returns false while timeout is zero or negative, as the constructor
 * leaves it at -1.
 */
package com.cmcc.aoe.watchdog;

import android.os.SystemClock;

public final class MonitoredThread implements Thread.UncaughtExceptionHandler {

    private long timeout;

    private long lastTick;

    public Throwable error = null;

    public Thread thread;

    public ThreadType type;

    /**
     * Monitored thread Constructor
     * 
     * @param t thread instance
     * @param threadType thread type
     * @see com.cmcc.aoe.watchdog.ThreadType
     */
    public MonitoredThread(Thread t, ThreadType threadType) {
        this.type = threadType;
        this.thread = t;
        // Replaces any handler already on the thread; a crash is then only recorded here.
        this.thread.setUncaughtExceptionHandler(this);
        this.timeout = -1;
        this.lastTick = SystemClock.uptimeMillis();
    }

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        // Written on the crashing thread and read by the WatchDog checker thread.
        error = e;
    }
    
    /**
     * get if thread time out
     * 
     * @return true or false in monitor
     */
    public final boolean isExpired() {
    	
        synchronized (this) {
            if (timeout <= 0) {
                return false;
            }

            long now = SystemClock.uptimeMillis();
            // If uptime reads below lastTick, lastTick drops to 0 and this call reports not
            // expired.
            if (now < lastTick) {
                lastTick = 0;
                return false;
            }

            // Example: timeout 5000, lastTick 1000, now 7000 gives 6000 > 5000, so the thread
            // counts as expired.
            if (now - lastTick > timeout) {
                return true;
            }
            
        }

        return false;
        
    }
    
}
