/*
 * Shows a confirm/cancel dialog built from intent extras. The title, message and both button
 * labels keep the layout's defaults (or "提示" for the title) when an extra is absent. The confirm
 * button gets a ConfirmClickListener and the cancel button a CancelClickListener, and both hold
 * this activity.
 */
package com.cmcc.aoe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MessageAlert extends Activity {
	public static final String APP_ID = "appId";
	public static final String TASK_ID = "taskId";
	public static final String MSG_ID = "msgId";
	
	/**
	 * Package-private so ConfirmClickListener can read these for its report and replace a null
	 * msgId.
	 */
	String appId;
	String taskId;
	String msgId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and view ids are looked up by name at run time, so the hosting app's package
		// must hold resources named alert_message, message, confirm and cancle.
		setContentView(getResources().getIdentifier("alert_message","layout", getPackageName()));
		
		Intent intent = getIntent();
		appId = intent.getStringExtra(APP_ID);
		taskId = intent.getStringExtra(TASK_ID);
		msgId = intent.getStringExtra(MSG_ID);
		
		
		String title = intent.getStringExtra("dialogTitle");
		if (title == null) {
			setTitle("提示");
		} else {
			setTitle(title);
		}

		TextView contentTextView =  (TextView) findViewById(getResources().getIdentifier("message", "id", getPackageName()));
		String content = intent.getStringExtra("dialogMsg");
		if (content != null){
			contentTextView.setText(content);
		}
		
		Button confirmButton = (Button)findViewById(getResources().getIdentifier("confirm" ,"id", getPackageName()));
		String confirmTitle = intent.getStringExtra("leftButton");
		if (confirmTitle != null) {
			confirmButton.setText(confirmTitle);
		}
		confirmButton.setOnClickListener(new ConfirmClickListener(this,intent));
		
		Button cancelButton = (Button)findViewById(getResources().getIdentifier("cancle" ,"id", getPackageName()));
		String cancelTitle = intent.getStringExtra("rightButton");
		if (cancelTitle != null) {
			cancelButton.setText(cancelTitle);
		}
		
		cancelButton.setOnClickListener(new CancelClickListener(this));
	}
	public String encodeGB(String url) {

		String[] segments = url.split("/");

		for (int i = 1; i < segments.length; i++) {
			try {
				segments[i] = URLEncoder.encode(segments[i], "GB2312");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			segments[0] += "/" + segments[i];
		}
		segments[0] = segments[0].replaceAll("\\+","%20");
		return segments[0];
	}
}
