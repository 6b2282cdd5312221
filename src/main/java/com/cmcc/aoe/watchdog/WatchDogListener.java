/*
 * Receives WatchDog events: recovery checks, a crashed sender thread and a crashed heart-beater.
 */
package com.cmcc.aoe.watchdog;

public interface WatchDogListener {
    void onRecover();

    void onSenderStalled();
    
    void onHeartBeat();

}
