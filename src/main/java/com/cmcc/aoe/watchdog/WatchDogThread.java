/*
 * Runs WatchDog.checkThreads after every ten one-second sleeps until running is cleared. running
 * is read under this object's monitor, matching how setListener clears it.
 */
package com.cmcc.aoe.watchdog;

final class WatchDogThread extends Thread {

    boolean running = true;
    
    @Override
    public final void run() {
    	
        boolean b;
        synchronized (this) {
            b = running;
        }
        while (b) {
            for (int i = 0; i < 10; i++) {
                try {
                    // An interrupt only cuts that sleep short; the loop carries on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                synchronized (this) {
                    b = running;
                }
                
                // The flag is checked after each sleep, so a stop takes effect within about one
                // second.
                if (!b) {
                    return;
                }
            }

            try {
                // Exceptions from a check are swallowed so one bad pass does not end the checker.
                WatchDog.checkThreads();
            } catch (Exception e) {
                // a failed check is ignored, the next round checks again
            }
        }
    }
    
}
