/*
 * Exposes playback, token, save and fetch calls to the detail page's JavaScript. Each call reaches
 * the activity only when isMessagePage holds; otherwise it answers null, false or an empty string.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.webkit.JavascriptInterface;

import com.cmcc.aoe.util.Log;

/**
 * 详情页的JS接口; 只有本消息的页面能用 (AOEMessagDetailActivity.isMessagePage).
 */
public class DetailJsInterface {
	final AOEMessagDetailActivity activity;
	public DetailJsInterface(AOEMessagDetailActivity activity) {
		this.activity = activity;
	}
	@JavascriptInterface
	public void playVideo(String path) {
		if (activity.isMessagePage()) {
			activity.playVideo(path);
		}
	}
	
	@JavascriptInterface
	public String getClientToken() {
		// The log shows only whether a token exists, masked as "***", and never its value.
		Log.d("AOEMESSAGEBOX", "getClientToken TOKEN:" + (activity.clientToken == null ? null : "***"));
		return activity.isMessagePage() ? activity.clientToken : null;
	}
	
	@JavascriptInterface
	public boolean saveHtml(String content) {
		return activity.isMessagePage() && activity.saveHtml(content);
	}
	
	@JavascriptInterface
	public String getResponseByUrl(String url) {
		return activity.isMessagePage() ? activity.getResponseByUrl(url) : "";
	}
}
