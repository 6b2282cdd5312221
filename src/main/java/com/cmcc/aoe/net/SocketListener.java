/*
 * Callbacks through which a socket reports a successful connect or an integer error code.
 */
package com.cmcc.aoe.net;

public abstract interface SocketListener {
	public abstract void onError(int errorCode);

	public abstract void onConnected();
}
