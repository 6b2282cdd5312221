/*
 * Stores the device token under the key Device_Token in the private preference file
 * "private_aoe_setting", and reads it back.
 */
package com.cmcc.aoe.data.token;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cmcc.aoe.util.Log;

public final class DeviceTokenStore {

	/**
	 * Returns null only when the context is null. Otherwise a missing token comes back as an empty
	 * string. Both cases log a warning.
	 */
	public static String getDeviceToken(Context mContext) {
		String deviceToken = null;
		if (mContext != null) {
			SharedPreferences setting = mContext.getSharedPreferences("private_aoe_setting",
					Context.MODE_PRIVATE);
			deviceToken = setting.getString("Device_Token", "");
		}
		if (TextUtils.isEmpty(deviceToken)) {
			Log.showTestInfo("privateaoiset", "warn =====id null");
		}
		return deviceToken;
	}

	public static void saveDeviceToken(String deviceToken, Context mContext) {
		// A null token or null context is ignored, so any token already stored is kept.
		if (deviceToken == null || mContext == null) {
			return;
		}
		SharedPreferences setting = mContext.getSharedPreferences("private_aoe_setting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString("Device_Token", deviceToken);
		editor.commit();
	}

}
