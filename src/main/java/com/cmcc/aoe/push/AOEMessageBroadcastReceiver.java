/*
 * Turns push-service broadcasts into user-visible actions. For a message-received broadcast it
 * uses the PushType extra to pick an intent (a named activity, a URL view, the app launcher or the
 * message box). It starts that intent in a new task, falling back to the launcher if no activity
 * matches. It then hands the same broadcast to the inherited handleBroadcast so an AOE service
 * also receives it. An internal-sync broadcast instead passes its MessageInfo extra to
 * MessageSyncManager.
 */
package com.cmcc.aoe.push;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cmcc.aoe.data.MessageInfo;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.richpush.messagebox.AOEMessageBoxActivity;
import com.cmcc.aoe.util.MessageSyncManager;

/**
 * 本类接收推送服务（AOEService）发出的消息
 * 
 */
public class AOEMessageBroadcastReceiver extends AOEBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
    	if(intent == null)
    		return;
    	
    	Log.i("AOEBCRECEIVER", "Receive message broadcast");
    	// Handle the broadcast of received message
    	String action = intent.getAction();
    	if(action == null)
    		return;
    	
    	Intent i = null;
    	if(action.equals("com.aoe.action.MESSAGE_RECEIVED")) {
			// Receive push message broadcast
			int type = intent.getIntExtra("PushType", -1);
			String typeData = intent.getStringExtra("PushPropertyData");
			String msgId = intent.getStringExtra("MsgId");
			String appId = intent.getStringExtra("appid");
			String taskId = intent.getStringExtra("TaskId");
			// For type 2, typeData is read as a class name inside this app; empty or missing data
			// opens the app's launch intent instead.
			if(type == 2) {
				// Open an activity
				if(typeData != null && typeData.length() > 0){
					i = new Intent();		
					i.setClassName(context, typeData);
				} else {
					i = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
				}
			} else if(type == 3 && typeData != null) {
				// Open a URL (without one, the app is started as for other types)
				i = new Intent();
				i.setAction("android.intent.action.VIEW");   
				Uri content_url = Uri.parse(typeData);   
				i.setData(content_url);
			} else if(type == 4) {
				// Start the application
				i = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
			} else if(type == 5) {
				// Open the message box
				i = new Intent();
				i.putExtra("MsgId", msgId);
				i.putExtra("PushPropertyData", typeData);
				i.setClass(context, AOEMessageBoxActivity.class);
			} else {
				// Unknown types reach here, including -1 when the PushType extra is missing.
				i = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
			}

        	// NEW_TASK is required because a receiver context has no activity task of its own.
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	try{
				context.startActivity(i);
        	}catch(ActivityNotFoundException e){
				Log.i("AOEBCRECEIVER", "Start activity error: " + e.toString());
				// Reached, for example, when a type 2 class name or a type 3 URL has no matching
				// activity.
				bringAppToFront(context);
        	}
        	
			// Forward push message broadcast
			forwardBroadcast(context, intent, appId);
        	
    	} else if(action.equals("com.aoe.action.INTERNAL_SYNC")) {
			// Received a broadcast for sync message to server
			MessageInfo info = (MessageInfo) intent.getSerializableExtra("AOEInfo");
			MessageSyncManager.syncMessage(context.getApplicationContext(), info);
    	}
	}
	
	/**
	 * Routes the original intent through the inherited service selection, which may start or
	 * restart an AOE service or kill this process.
	 */
	private void forwardBroadcast(Context context, Intent intent, String appId) {
		// Pass the broadcast
		handleBroadcast(context, intent);
	}
	
	
	/**
	 * Used as the fallback after startActivity fails; it opens this app's main activity with the
	 * same flags.
	 */
	private void bringAppToFront(Context context) {
		context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

}
