package com.cmcc.aoe.util;

import android.content.Context;

/**
 * Readies a new gateway registration.
 */
public final class RegHelper {

	/**
	 * Drops the wake and wifi locks left held by a write on an earlier connection, so the
	 * registration starts with no lock held.
	 */
	public static void prepare(Context context) {
		WakeLockHolder.release();
		WifiUtil.releaseWifiLock();
	}
}
