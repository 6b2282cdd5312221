/*
 * Puts a page's full-screen custom view, such as a video, over the detail activity's content and
 * hides the WebView meanwhile. The activity's customView and customViewCallback fields hold that
 * state between the show and hide calls.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * 消息详情页的WebChromeClient: 页面里的视频全屏播放时把视频视图盖在页面上, 退出全屏 (或按返回键) 时移除.
 */
final class DetailChromeClient extends WebChromeClient {
	DetailChromeClient(AOEMessagDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Only one custom view can be shown at a time: a second request is refused at once by
		// telling its callback the view is hidden.
		if (activity.customView != null) {
			callback.onCustomViewHidden();
			return;
		}
		activity.customView = view;
		activity.customViewCallback = callback;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		activity.webView.setVisibility(View.GONE);
	}

	@Override
	public void onHideCustomView() {
		if (activity.customView == null) {
			return;
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.removeView(activity.customView);
		activity.customView = null;
		activity.webView.setVisibility(View.VISIBLE);
		// The callback is told only after the view is removed and the WebView is visible again.
		activity.customViewCallback.onCustomViewHidden();
		activity.customViewCallback = null;
	}

	final AOEMessagDetailActivity activity;
}
