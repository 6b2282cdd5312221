/*
 * Reads and writes the shared preference file "aoe_sp", opened in multi-process mode, for a
 * heartbeat time, a connect count and a saved gateway address. The address is stored as one JSON
 * string and rebuilt into an AoiGatewayInfo when loaded.
 */
package com.cmcc.aoe.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class AoePrefs {
	
	
    
    public static void saveHeartbeat(Context context, long time)
    {
		SharedPreferences setting = context.getSharedPreferences("aoe_sp",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = setting.edit();
		editor.putLong("heart", time);
		// commit writes to disk before returning, so another process reading "aoe_sp" sees the new
		// heartbeat.
		editor.commit();
    }
	
	public static int getConnectCount(Context context)
	{
		SharedPreferences setting = context.getSharedPreferences("aoe_sp",
				Context.MODE_MULTI_PROCESS);
		return setting.getInt("connect_count", 0);
	}
		
    static AoiGatewayInfo loadAoiAddress(Context context)
    {
		SharedPreferences setting = context.getSharedPreferences("aoe_sp",
				Context.MODE_MULTI_PROCESS);
		String storedJson = setting.getString("AoiAddress", "");
		AoiGatewayInfo pInfo = null;
		// An absent key and an empty string are treated alike, so null is returned without any
		// parsing.
		if (!TextUtils.isEmpty(storedJson)) // 可能为空
		{
			try {
				JSONObject aoiAddress = new JSONObject(storedJson);
				String imsi = "";
				if (aoiAddress.has("Device_Imsi"))
					imsi = aoiAddress.getString("Device_Imsi");

				// AoiAddress, AoiPort and AoiSslPort are required: if any is missing or of the
				// wrong type, the JSONException is printed and null is returned.
				pInfo = new AoiGatewayInfo(aoiAddress.getString("AoiAddress"),
					aoiAddress.getInt("AoiPort"), aoiAddress.getInt("AoiSslPort"), imsi);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return pInfo;
    }

	
}
