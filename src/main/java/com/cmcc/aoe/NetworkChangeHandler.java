/*
 * Applies a connectivity change to the shared service state. onStartCommand posts message 0 here,
 * and every message, whatever its what value, rereads network availability through the service's
 * appContext and updates AoiRuntime.aoiHandler.
 */
package com.cmcc.aoe;

import android.os.Handler;
import android.os.Message;

import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;

/**
 * handles the network change messages of AoeService
 */

final class NetworkChangeHandler extends Handler {

	final AoeService service;

	NetworkChangeHandler(AoeService service) {
		this.service = service;
	}

	/**
	 * if network state is available,set state as available,otherwise,set state as not available
	 */
	@Override
	public final void handleMessage(Message msg) {
		// With a network, the state becomes NETWORK_AVAILABLE unless the gateway data connection
		// is already open, so an open connection is not reset. Without one, the state always
		// becomes NETWORK_NOT_AVAILABLE.
		boolean isNetAvailable = NetworkUtil.isNetworkAvailable(service.appContext);
		if (isNetAvailable) {
			if (AoiRuntime.aoiHandler.getStatus().getServiceState() != AoeState.AOI_GW_DATA_CONNECTION_OPEN) {
				AoiRuntime.aoiHandler
						.setServiceState(AoeState.NETWORK_AVAILABLE);
			}
			Log.showTestInfo("AoeService", "hand===Network is available!");
		} else {
			Log.showTestInfo("AoeService", "hand===Network is not available!");
			AoiRuntime.aoiHandler
					.setServiceState(AoeState.NETWORK_NOT_AVAILABLE);
		}
		Log.showTestInfo("AoeService",
				"Network transformation processing is completed...");
	}
}
