/*
 * Callback that receives its own copy of the connection status after a change.
 */
package com.cmcc.aoe.data;

public interface StatusListener {
	
	public void onStatusChanged( ConnectionStatus status);

}
