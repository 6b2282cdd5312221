/*
 * Abstract callback that AOI results are delivered to; each event method takes an int result code
 * plus that event's payload, such as an app ID, bytes or a token string.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;

/**
 * Receive message from AOI.
 * 
 */

public abstract class AoiCallback {
	public abstract void setContext(Context context);

	abstract public void onInit(int iRet, String appid);

	abstract public void onPostData(int iRet, byte[] cookie);

	abstract public void onNotifyData(int iRet, byte[] data);

	abstract public void onUnregister(int iRet);

	abstract public void onState(int iRet);

	abstract public void onFindToken(int iRet, String strToken);
}
