/*
 * Process-wide singleton that fetches the phone number for the current SIM and stores it as the
 * mobile key. It only sends a request when the network is up, the IMSI is present and supported,
 * the APN is cmnet or cmwap, and no key is stored for that IMSI. It then records the IMSI and runs
 * a RequestTask with an AuthRequest on a new thread, and MobileKeyCallback stores the returned
 * number.
 */
package com.cmcc.aoe.http;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.SimUtil;

/**
 * Fetches the mobile number for the current SIM and stores it as the mobile key.
 */
public class MobileKeyApi {

	private static final String tag = "AOEHttpApi";

	private Context context;

	private static volatile MobileKeyApi instance;

	private MobileKeyApi(Context context) {
		// The application context is kept, so the singleton does not hold an activity.
		this.context = context.getApplicationContext();
	}

	/**
	 * Double-checked locking on the volatile field; only the first caller's context is used.
	 */
	public static MobileKeyApi getInstance(Context context){
		if (instance == null) {
		    synchronized(MobileKeyApi.class) {
		      if (instance == null) {
		          instance = new MobileKeyApi(context);
		      }
		    }
		  }
		  return instance;
	}
	
	public final void fetchMobileKey() {
		if (!NetworkUtil.isNetworkAvailable(context)) {
			Log.showTestInfo(tag, "getMobileKey Network is No");
			return;
		}
		
		String imsi = SimUtil.getImsi(context);
		String key = AoiPushSetting.getMobileKey(context, imsi);
		String apn = AoeUtil.getNetworkExtraInfo(context);
		boolean hasRightApn = ("cmnet".equals(apn) || ("cmwap".equals(apn)));
		
		if ( TextUtils.isEmpty(imsi) || !SimUtil.isSupportedSim(imsi, context) || !hasRightApn) {
			Log.showTestInfo(tag, "getMobileKey imsi is null or not cmcc or norightapn");
			return;
		}
		
		// A stored key ends the call with no request; each call made while the key is empty starts
		// another thread.
		if (TextUtils.isEmpty(key)) {
			AoiPushSetting.updateImsi(context, imsi);
			
			AuthRequest request = new AuthRequest(context);
			MobileKeyCallback callback = new MobileKeyCallback(MobileKeyApi.this, context, imsi);
			HttpClient client = new HttpClient();
			RequestTask task = new RequestTask(client, request, callback);
			Log.showTestInfo(tag, "getMobileKey sendRequest");
            new Thread(task).start();
		}

	}

}
