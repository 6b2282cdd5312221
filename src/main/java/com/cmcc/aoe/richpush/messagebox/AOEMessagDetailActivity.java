/*
 * Shows one rich-push message in a WebView. onCreate reads a RichPushMessage from the intent and
 * loads files/html/<msgId>.html if that saved copy exists, otherwise the message URL. It finishes
 * when neither is available. DetailWebViewClient, DetailChromeClient, DetailJsInterface and
 * DetailBtnListener are each built with this activity. The activity exposes package-private state
 * (pageUrl, customView) and helpers to check the page origin, save the page, fetch a URL and play
 * video.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.richpush.RichPushMessage;
import com.cmcc.aoe.util.FileUtils;
import com.cmcc.aoe.util.MessageSyncManager;
import com.cmcc.aoe.util.ResourceUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AOEMessagDetailActivity extends Activity {
	/**
	 * 消息详情页面的视图
	 */
	WebView webView;
	/**
	 * 当前消息的数据
	 */
    private RichPushMessage richPushData = null;
    /**
     * 左上角的返回按钮
     */
	private Button closeButton;
	/**
	 * 消息标题
	 */
	private TextView titleView;
	/**
	 * 加载进度条
	 */
    ProgressBar progressBar;
    /**
     * onBackPressed treats a non-null value as a full-screen custom view being shown, and hides it
     * instead of leaving the page.
     */
    View customView = null;
    WebChromeClient.CustomViewCallback customViewCallback = null;
    /**
     * Fetched at the end of onCreate, after the first page load has already been requested, and
     * logged only in masked form.
     */
    String clientToken;
    /**
     * 当前页面的地址, 页面开始加载时由DetailWebViewClient记下
     */
    volatile String pageUrl;
    /**
     * Field initializers run before onCreate, so both clients exist when they are attached to the
     * WebView.
     */
    private WebViewClient webViewClient = new DetailWebViewClient(this);
    WebChromeClient chromeClient = new DetailChromeClient(this);


    /**
     * 点击消息详情，进入该Activity
     * @param savedInstanceState
     */
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	setContentView(ResourceUtils.getLayoutId(this, "aoemessagedetail"));
    	
    	// 初始化WebView
    	webView = (WebView)findViewById(ResourceUtils.getViewId(this, "wVMsgDetail"));
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	webView.getSettings().setDefaultTextEncodingName("UTF-8");
    	// LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, before going to the
    	// network.
    	webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	webView.setWebViewClient(webViewClient);    	
		webView.setWebChromeClient(chromeClient);
		
		DetailBtnListener listener = new DetailBtnListener(this);

		// 设置返回按钮
    	closeButton = (Button)this.findViewById(ResourceUtils.getViewId(this, "btnAOEMsgBoxLeft"));
    	// 设置消息标题
    	titleView  = (TextView)this.findViewById(ResourceUtils.getViewId(this, "txtAOEMsgBoxTitle"));
    	// 设置进度条
    	progressBar = (ProgressBar)this.findViewById(ResourceUtils.getViewId(this, "pbLoading"));

    	closeButton.setOnClickListener(listener);
    	
		// 获取包含在intent中的消息数据bundle
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null) {
			richPushData = (RichPushMessage)bundle.getSerializable("RichPushData");
		}
		
		if(richPushData != null) {
		    // 如果richpush不为null，先判断本地是否有
			String dirPath = AoeUtil.getBaseDir(this) + "files/html/";
			String fileName = dirPath + richPushData.msgId + ".html";
			
			File file = new File(fileName);
			if(file.exists()) {
				Log.d("AOEMESSAGEBOX", "LOAD HTML FILE: " + fileName);
				webView.loadUrl("file://" + fileName);
				progressBar.setVisibility(View.VISIBLE);
			} else {
				if(richPushData.url != null && richPushData.url.length() > 0) {
					Log.d("AOEMESSAGEBOX", "LOAD URL: " + richPushData.url);
					webView.loadUrl(richPushData.url);
					progressBar.setVisibility(View.VISIBLE);
				} else {
					// finish only schedules closing, so the rest of onCreate still runs, including
					// interface and token setup.
					this.finish();
				}
			}
		} else {
			this.finish();
		}
		

		DetailJsInterface jsInterface = new DetailJsInterface(this);
		// API 17以下页面脚本可经反射调用接口对象的任意方法, 不加接口
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(jsInterface, "aoe");
		}
		// 在API 11至16上移除系统自带的searchBoxJavaBridge_接口
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1 &&  Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){ 
            webView.removeJavascriptInterface("searchBoxJavaBridge_"); 
        }


        // 获取本应用的clienttoken
		String appId = AoeUtil.getAppId(this);
		clientToken = MessageSyncManager.getToken(this, appId);
		Log.d("AOEMESSAGEBOX", "Appid token:" + (clientToken == null ? null : "***"));
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// 释放webview资源
    	webView.loadUrl("");
    	webView.destroy();
    }

	/**
	 * JS接口只对本消息的页面开放: 本地保存的消息页面, 或与消息url同源(协议, 主机, 端口)的页面
	 */
	final boolean isMessagePage() {
		// Read once into a local because the volatile field may change on another thread between
		// the checks below.
		String url = pageUrl;
		if (url == null || richPushData == null) {
			return false;
		}
		if (url.equals("file://" + AoeUtil.getBaseDir(this) + "files/html/" + richPushData.msgId + ".html")) {
			return true;
		}
		Uri page = Uri.parse(url);
		// String.valueOf turns a null url into the text "null", which parses with no scheme, so
		// such a message's pages pass only through the saved-file match above.
		Uri message = Uri.parse(String.valueOf(richPushData.url));
		return page.getScheme() != null && page.getScheme().equals(message.getScheme())
				&& page.getHost() != null && page.getHost().equals(message.getHost())
				&& page.getPort() == message.getPort();
	}
	
	@Override
	public void onBackPressed() {
		if(customView == null)
			super.onBackPressed();
		else
			chromeClient.onHideCustomView();
	}
	

 
	final void playVideo(String path) {
		Log.d("AOEMESSAGEBOX", "playVideo start, video path:" + path);
		// The extension comes from the path's last segment, e.g. mp4 for .../clip.mp4; an unknown
		// extension yields a null MIME type, and the view intent is sent without a type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		Intent i = new Intent(Intent.ACTION_VIEW);
		Log.d("AOEMESSAGEBOX", "Video mime type:" + mimeType);
		i.setDataAndType(Uri.parse(path), mimeType);
		try{
			startActivity(i);
		}catch(ActivityNotFoundException e){
			Log.e("AOEMESSAGEBOX", "e:" + e);
			e.printStackTrace();
			// The toast tells the user no installed app can play this video.
			Toast.makeText(this, "视频无法播放", Toast.LENGTH_LONG).show();   
		}
	}
 
    /**
     * 将页面内容保存为本地html文件，文件名为消息id
     * @return 是否保存成功
     */
	final boolean saveHtml(String content) {
		Log.d("AOEMESSAGEBOX", "doSaveHtml START");
		boolean ret = true;
		// A message URL is required even though only the given content is written; without one,
		// nothing is saved and false is returned.
		if(richPushData.url != null && richPushData.url.length() > 0) {
			byte[] data = null;
			try {
				data = content.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("AOEMESSAGEBOX", "doSaveHtml e:" + e);
			}
			// Content that encodes to zero bytes returns false without touching the disk.
			if(data != null && data.length > 0) {
				// 创建目录
				File rootDir = new File(AoeUtil.getBaseDir(this) + "files/html/");
				// mkdirs runs only when the directory is missing; if it fails, false is returned
				// before any write.
				if (false == rootDir.exists() && !rootDir.mkdirs()) {
					Log.v("AOESERVICES", "make html file dir failed");
					return false;
				}
				
				// 保存文件
				String filename = AoeUtil.getBaseDir(this) + "files/html/" + richPushData.msgId + ".html";
				// ret is already true here, so the result means non-empty data was handed to
				// writeFile.
				FileUtils.writeFile(this, data, filename, false);
				Log.d("AOEMESSAGEBOX", "doSaveHtml filename: " + filename);
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		
		Log.d("AOEMESSAGEBOX", "doSaveHtml END");
		return ret;
	}

	/**
	 * Blocking HTTP GET, so it must not run on the main thread. It returns the body only for
	 * status 200, and an empty string for any other status or exception, so callers cannot tell a
	 * failure from an empty page.
	 */
	final String getResponseByUrl(String url) {
		Log.d("AOEMESSAGEBOX", "doGetResponseByUrl START, url:" + url);
		String body = "";
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = client.execute(httpget);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// EntityUtils.toString uses the charset declared by the response, or ISO-8859-1
				// when there is none.
				body = EntityUtils.toString(response.getEntity());
				Log.d("AOEMESSAGEBOX", "doGetResponseByUrl ret:" + body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 关闭连接, 也释放未读完的响应
			client.getConnectionManager().shutdown();
		}
		
		Log.d("AOEMESSAGEBOX", "doGetResponseByUrl END");
		return body;
	}
}
