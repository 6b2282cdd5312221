/*
 * Keeps the detail activity's pageUrl set to the page being loaded, and hides its progress bar
 * once a load finishes.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 消息详情页的WebViewClient: 记下开始加载的页面地址, 页面加载完成后隐藏加载进度条.
 */
final class DetailWebViewClient extends WebViewClient {
	DetailWebViewClient(AOEMessagDetailActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// pageUrl follows every page start, including navigations away from the first page.
		activity.pageUrl = url;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.progressBar.setVisibility(View.GONE);
	}

	final AOEMessagDetailActivity activity;
}
