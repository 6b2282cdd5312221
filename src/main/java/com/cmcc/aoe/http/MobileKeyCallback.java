package com.cmcc.aoe.http;

import android.content.Context;

import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.util.Log;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the mobile number returned by the auth request as the mobile key.
 */
final class MobileKeyCallback implements ResponseListener {
	
	final MobileKeyApi api;
	
	/**
	 * Context used to store the mobile key.
	 */
	private final WeakReference contextRef;
	
	/**
	 * IMSI the key is stored under; held strongly, since nothing else keeps it during the request.
	 */
	private final String imsi;

    public MobileKeyCallback(MobileKeyApi mobileKeyApi, Context context, String imsi) {
    	this.api = mobileKeyApi;
    	contextRef = new WeakReference(context);
    	this.imsi = imsi;
    }

    @Override
    public final void onSuccess(Object data) {
    	if ( data != null  && data instanceof String ) {
    		JSONObject result;
			try {
				result = new JSONObject((String)data);
	    		if (result.has("resultcode")) {
					if ("000".equals(result.getString("resultcode"))) {
						String mobilekey = result.getString("mobilenumber");
						AoiPushSetting.putMobileKey((Context) contextRef.get(), imsi, mobilekey);
					} else {
						Log.showTestInfo("AOEHttpApi", "error result is :" + result.toString());
					}
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }

    @Override
    public final void onError(int code, String detail) {
    	Log.showTestInfo("AOEHttpApi", "code :" + code + ",summary :" + detail);
    }
}
