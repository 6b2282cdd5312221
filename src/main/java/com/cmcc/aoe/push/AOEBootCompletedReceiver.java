/*
 * Boot-time entry point that records this app's package name in AOEConfig, then runs the inherited
 * service selection only for the boot-completed action.
 */
package com.cmcc.aoe.push;

import android.content.Context;
import android.content.Intent;

import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.data.AOEConfig;
import com.cmcc.aoe.util.Log;

public class AOEBootCompletedReceiver extends AOEBroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
		// Get the package name from context
		AOEConfig.packageName = AoeUtil.getCurrentPackageName(context);
				
		Log.i("AOEBCRECEIVER", "Receive Boot completed broadcast");
    	// Any other action stops here after logging, so it neither starts a service nor kills the
    	// process.
    	if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Handle the broadcast of boot completed
			handleBroadcast(context, intent);
    	}
	}
}
