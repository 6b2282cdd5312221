package com.cmcc.aoe.gateway;

import com.cmcc.aoe.data.AoiMessageEntry;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.ActionTracker;
import com.cmcc.aoe.storage.AoeInstalledAppFinder;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.watchdog.ThreadType;
import com.cmcc.aoe.watchdog.WatchDog;
import com.synolor.gegw.aoi.exception.AOIException;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.NotiPostBase;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.REG;

/**
 * Drains AoiRuntime.sendQueue to the gateway. A sent entry is stamped with an expiry time in
 * expireTime and moved to receiveQueue.
 */
public final class UpMsgSender extends Thread {
	
    private AoiGwConnection connection;

    boolean running = true;

    public UpMsgSender(SocketConnectionBase socketChannel) {
        // Only an AoiGwConnection is accepted. Any other SocketConnectionBase fails here with
        // ClassCastException.
        this.connection = (AoiGwConnection) socketChannel;
    }

    @Override
    public final void run() {

        // Registering means a crash in this thread reaches the watch dog listener as
        // onSenderStalled.
        WatchDog.register(this, ThreadType.EAoeUpMsgSender);

        while (running) {

        	// do not send while the receive queue is full
        	
            boolean send = !AoiRuntime.receiveQueue.isFull();

            // The receive-queue check is made once per outer round. The inner loop then runs until
            // the send queue is empty or a write fails.
            while (send) {
            	
            	// get message from send queue
            	
                AoiMessageEntry entry = AoiRuntime.sendQueue.peek();
                
                if (entry == null) {
                    break;
                }
                
                // message content
                IAoiMessage message = entry.message;

                // expireTime and the current time are compared as strings. Only entries whose value
                // sorts after now are written; the rest are dequeued unsent.
                if (entry.expireTime.compareTo(AoeUtil.getCurrentTime()) > 0) {
                    boolean sendEntry = true;
                   
                    try {
                        // The reader handles answers under connection.stateLock, so holding it across
                        // the write and the move keeps an answer from coming before its request.
                        synchronized (connection.stateLock) {
                        if (message instanceof POST) {
                        	
                            // Outgoing POSTs always use identity content encoding.
                            NotiPostBase.ContentEncoding contentEncoding = NotiPostBase.ContentEncoding.identity;
                            
                            POST post = (POST) message;
                            
                            post.setContentEncoding(contentEncoding);
                            
                            connection.writeMessage(message);
                           
                        } else if (message instanceof REG) {
                        	
  						    // A "reg" REG is skipped if a reg action is already tracked, the app
  						    // has a non-empty token, or the installed-app finder knows the app.
  						    // REGs with any other task are always sent.
  						    if ("reg".equals(entry.payload.type)) {    						    	
 						    	if (ActionTracker
 										.getInstance(connection.getContext()).get("reg") != null) {
 									
										sendEntry = false;										
						    	}else{			
							    	AppRecord appRecord = AccountCache.getInstance(
										connection.getContext()).getRecord(
											entry.payload.appId);
									if (appRecord != null
											&& appRecord.token != null
											&& !appRecord.token
													.equals("")) {										
											sendEntry = false;											
									}else{
										if (AoeInstalledAppFinder.getInstance(
									    		connection.getContext()).getAppInfo(entry.payload.appId) != null){											
											sendEntry = false;
										} else {
											sendEntry = true;
										}											
									}
								}								
							}
  						    
  						  Log.showTestInfo("AoeUpMsgSender", "msg.getTask is "+entry.payload.type+", Send is :"+sendEntry);
  					   if(!sendEntry)
  					   {
                           Log.showTestInfo("AoeUpMsgSender", "===ignore==reg==false");
  					   }						
  					   else
  					   {
                        connection.writeMessage(message);
  					   }
                        
                    } else if (message instanceof LOG) {                    
                        connection.writeMessage(message);                        
                    } else {
                        connection.writeMessage(message);
                    }
                    
                    // Only entries actually written are restamped and moved to receiveQueue.
                    // Skipped REGs are just dequeued.
                    if (sendEntry) {
                        entry.expireTime = AoeUtil.getExpireTime();
                        AoiRuntime.receiveQueue.enqueue(entry);
                    }
                        }
                    
                } catch (AOIException e) {
                    Log.e("AoeUpMsgSender", e.getMessage());
                    // Leaving before dequeue keeps the failed entry at the head, so it is tried
                    // again after the next awaitChange.
                    break;
                }
                   
                }

                // dequeue message
                AoiRuntime.sendQueue.dequeue();
                
            }

            // An interrupt while waiting ends the thread.
            try {
            	// wait until the send queue has data
                AoiRuntime.sendQueue.awaitChange();
            } catch (InterruptedException er) {
            	
                er.printStackTrace();
                
                break;
            }
            
        }
        
    }
    
}
