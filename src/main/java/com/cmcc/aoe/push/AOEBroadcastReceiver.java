package com.cmcc.aoe.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.data.AOEConfig;
import com.cmcc.aoe.util.Log;

/**
 * AOE模块广播接收器
 *
 */
public class AOEBroadcastReceiver extends BroadcastReceiver{

	/*
	 * (non-Javadoc)
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */
    @Override
     public void onReceive(Context context, Intent intent) {
    	// Get the package name from context
    	AOEConfig.packageName = AoeUtil.getCurrentPackageName(context);
    	
    	Log.i("AOEBCRECEIVER", "Receive broadcast");
    	// Handle the broadcast
    	handleBroadcast(context, intent);

	 }

	/**
	 * Handle broadcast received from system and AOE applications.
	 * 
	 * @param context	Context
	 * @param intent	Intent received
	 * 
	 */
     protected void handleBroadcast(Context context, Intent intent) {
    	// Get action of the intent
    	String action = intent.getAction();
		
		Log.i("AOEBCRECEIVER", "Action:" + action);
    	
		// Get the current process and package names
    	int pid = android.os.Process.myPid(); 
        String processName = AoeUtil.getProcessName(context, pid);
        Log.i("AOEBCRECEIVER", "processName:" + processName);
        String packageName = processName;
        int index = processName.indexOf(":");
        if(index > 0) {
        	packageName = processName.substring(0, index);
        }
        
        // Log the current package name
        Log.i("AOEBCRECEIVER", "packageName:" + packageName);

        // Get the running AOE service and the latest AOE service in system
        ResolveInfo service = AoeUtil.getRunningService(context, "com.cmcc.aoe.AoeService");
        ResolveInfo latestService = AoeUtil.getLatestService(context);
        
        Log.w("AOE", "LATEST SERVICE PACKAGE NAME:" + latestService.serviceInfo.packageName);
        Log.w("AOE", "LATEST SERVICE VERSION:" + AoeUtil.readServiceVersion(latestService));
        Intent i = new Intent();
        
        // Start latest AOE service if there is no AOE service running
        if(service == null) {
        	// Handle the case of no AOE service running
        	Log.w("AOE", "NO SERVICE IS RUNNING");
        	if(action.equals("android.intent.action.PACKAGE_ADDED") || packageName.equals(latestService.serviceInfo.packageName)) {
    			// Start the latest service
    			i.setClassName(latestService.serviceInfo.packageName, latestService.serviceInfo.name);
    			Bundle bundle = new Bundle();
    			bundle.putParcelable("OriginalIntent", intent);
    			bundle.putBoolean("ServiceRestarted", true);
    			i.putExtra("bundle", bundle);
    			context.startService(i);
            	Log.w("AOE", "START SERVICE " + packageName);
        	} else {
        		// Otherwise kill the current process
        		android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else {
            // Handle the case of already having an AOE service running 
        	Log.w("AOE", "SERVICE IS RUNNING");
        	Log.w("AOE", "RUNNING SERVICE PACKAGE NAME:" + service.serviceInfo.packageName);
            Log.w("AOE", "RUNNING SERVICE VERSION:" + AoeUtil.readServiceVersion(service));
            i.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);          
            if(packageName.equals(service.serviceInfo.packageName)) {
            	Log.i("AOEBCRECEIVER", " packagename euqal to runningservice ");
        		// The running service is from the application itself, then close the old service if necessary
            	if(AoeUtil.compareVersion(AoeUtil.readServiceVersion(service),
        			AoeUtil.readServiceVersion(latestService)) == 0) {
        			// Pass the broadcast to running AOE service
            		Log.i("AOEBCRECEIVER", " high service is running ");
            		Bundle bundle = new Bundle();
        			bundle.putParcelable("OriginalIntent", intent);
        			i.putExtra("bundle", bundle);
        			context.startService(i);
                	Log.w("AOE", "RUNNING SERVICE IS THE LATEST ONE");
        		} else {
					// Re-Start the service with an old service close flag
        			Log.i("AOEBCRECEIVER", " old service is running ");
        			Bundle bundle = new Bundle();
        			bundle.putParcelable("OriginalIntent", intent);
        			bundle.putBoolean("CloseOldService", true);
        			i.putExtra("bundle", bundle);
        			context.startService(i);
                	Log.w("AOE", "START SERVICE " + packageName);
            	}
            } else {
            	// The running service is not from the application itself
            	Log.i("AOEBCRECEIVER", " packagename not euqal to runningservice ");
                if(action != null && action.equals("com.aoe.action.MESSAGE_RECEIVED")) {
					// Pass push message to the running service
                	Bundle bundle = new Bundle();
        			bundle.putParcelable("OriginalIntent", intent);
					i.putExtra("bundle", bundle);
        			context.startService(i);
                } else {
					// Kill the current process
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }

    }
}
