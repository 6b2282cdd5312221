package com.cmcc.aoe.richpush.messagebox;

import android.webkit.JavascriptInterface;

import com.cmcc.aoe.util.Log;

/**
 * 详情页的JS接口; 只有本消息的页面能用 (AOEMessagDetailActivity.isMessagePage).
 */
public class AOEMessagDetailActivity$JsClass {
	final AOEMessagDetailActivity me;
	public AOEMessagDetailActivity$JsClass(AOEMessagDetailActivity activity) {
		this.me = activity;
	}
	@JavascriptInterface
	public void playVideo(String path) {
		if (me.isMessagePage()) {
			me.playVideo(path);
		}
	}
	
	@JavascriptInterface
	public String getClientToken() {
		Log.d("AOEMESSAGEBOX", "getClientToken TOKEN:" + (me.clientToken == null ? null : "***"));
		return me.isMessagePage() ? me.clientToken : null;
	}
	
	@JavascriptInterface
	public boolean saveHtml(String content) {
		return me.isMessagePage() && me.saveHtml(content);
	}
	
	@JavascriptInterface
	public String getResponseByUrl(String url) {
		return me.isMessagePage() ? me.getResponseByUrl(url) : "";
	}
}
