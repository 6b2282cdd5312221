package com.cmcc.aoe.richpush.messagebox;

import android.webkit.JavascriptInterface;

import com.cmcc.aoe.util.Log;

public class AOEMessagDetailActivity$JsClass {
	final AOEMessagDetailActivity me;
	public AOEMessagDetailActivity$JsClass(AOEMessagDetailActivity activity) {
		this.me = activity;
	}
	@JavascriptInterface
	public void playVideo(String path) {
		me.playVideo(path);
	}
	
	@JavascriptInterface
	public String getClientToken() {
		Log.d("AOEMESSAGEBOX", "getClientToken TOKEN:" + (me.clientToken == null ? null : "***"));
		return me.clientToken;
	}
	
	@JavascriptInterface
	public boolean saveHtml(String content) {
		return me.saveHtml(content);
	}
	
	@JavascriptInterface
	public String getResponseByUrl(String url) {
		return me.getResponseByUrl(url);
	}
}
