/*
 * Holds process-wide static instances: a status manager, separate send and receive queues, and one
 * executor that runs its tasks one at a time, in the order they were submitted.
 */
package com.cmcc.aoe.data;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Aoi runtime shared instances
 */
public final class AoiRuntime {

    public static StatusManager aoiHandler   = new StatusManager();

    public static AoiMsgQueue   sendQueue    = new AoiMsgQueue();
    public static AoiMsgQueue   receiveQueue = new AoiMsgQueue();
    
    public static Executor      executor     = Executors.newSingleThreadExecutor();

}
