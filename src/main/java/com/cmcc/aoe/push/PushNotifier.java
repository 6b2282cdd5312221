/*
 * Turns a push message into a system notification. The Base32 content is decoded to JSON and
 * checked against this app's id. A tap on the notification fires a broadcast that carries the
 * message data. The type picks which extra JSON fields are copied into that broadcast; types 0 and
 * 4 and unknown values still notify with only the common extras. extractTaskId uses the same
 * decoding to read the taskId field.
 */
package com.cmcc.aoe.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * push服务器消息处理
 */
public final class PushNotifier {

	public static final Integer TYPE_NONE		 = 0;
	public static final Integer TYPE_DISABLED	 = 1;
	public static final Integer TYPE_NOTICE	 = 2;
	public static final Integer TYPE_URL		 = 3;
	public static final Integer TYPE_CUSTOM 	 = 4;
	public static final Integer TYPE_OPEN_APP 	 = 5;
	public static final Integer TYPE_DIALOG 	 = 6;
	public static final Integer TYPE_OPEN_PAGE  = 7;

	/**
	 * content is Base32 text of a UTF-8 JSON object that needs title, text, logo, isRing and
	 * isVibrate. Content that is not Base32, a missing key or bad JSON is logged and nothing is
	 * shown.
	 */
	public static void showNotification(final Context context, final int type,
			String content, String taskId, String pushId, String appId) {
		// The int is autoboxed before Integer.equals, so only type 1 ends here.
		if (TYPE_DISABLED.equals(type)) {
			return;
		}
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		String jsonText = null;
		try {
			jsonText = Base32.decodeBase32(content);
			Log.showTestInfo("PushTypeHandler", jsonText);
		} catch (UnsupportedEncodingException e) {
			Log.showTestInfo("PushTypeHandler", "UnsupportedEncodingException"
					+ e.getMessage());
		}
		// Null content decodes to null, and a decode failure also leaves jsonText null. Either way
		// nothing is shown.
		if (jsonText == null) {
			return;
		}

		try {
			JSONObject notify = new JSONObject(jsonText);

			String title = notify.getString("title");
			String text = notify.getString("text");
			// logo is fetched only so that a missing key throws. Its value is not used.
			notify.getString("logo");

			boolean ring = notify.getBoolean("isRing");
			boolean vibrate = notify.getBoolean("isVibrate");

			int icon = AoeUtil.getAoeIconRes(context, appId);
			Notification notification = new Notification(icon, title,
					System.currentTimeMillis());
			if (ring) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (vibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Log.showTestInfo("PushTypeHandler", "appid:" + appId);
			// The appId check comes after the notification is built but before it is shown. A null
			// appId, or one that differs from this app's id, returns without notifying.
			if (appId != null) {
				//push消息APPid验证, 不一致时不显示通知
				if (!appId.equals(AoeUtil.getAppId(context))) {
					Log.showTestInfo("PushTypeHandler", "warn====errorappid:" + appId);
					return;
				}
			} else {
				Log.showTestInfo("PushTypeHandler", "warn====errorappidnull:");
				return;
			}
			// The action is specific to each app; appId "123" gives
			// com.synolor.receiver.appid.123. The msgId extra holds taskId, and the taskId extra
			// holds pushId.
			Intent intent = new Intent("com.synolor.receiver.appid." + appId);
			intent.putExtra("appId", appId);
			intent.putExtra("msgId", taskId);
			intent.putExtra("taskId", pushId);
			// Lets the broadcast reach packages that are in the stopped state.
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			Log.showTestInfo("Notification:", "msgId:" + taskId);

			if (type == TYPE_NOTICE.intValue()) {
				intent.putExtra("pushType", TYPE_NOTICE);
			} else if (type == TYPE_URL.intValue()) {
				// A missing url makes getString throw. The catch below handles that, so nothing is
				// shown.
				String url = notify.getString("url");
				if (url == null) {
					return;
				}
				intent.putExtra("pushType", TYPE_URL);
				intent.putExtra("url", url);
			} else if (type == TYPE_OPEN_APP.intValue()) {
				String url = notify.getString("url");
				// optString returns an empty string when the key is absent, so add_html_url is
				// optional for this type.
				String addUrl = notify.optString("add_html_url");
				String pkgName = AoeUtil.findPackageByAppId(context, appId);
				// Returns without notifying when no package is found for this appId.
				if (url==null || pkgName==null){
					Log.showTestInfo("PushTypeHandler", "===warn open appid===" + appId);
					return;
				}

				intent.putExtra("pushType", TYPE_OPEN_APP);
				intent.putExtra("url", url);
				intent.putExtra("add_html_url_bundle", addUrl);
				intent.putExtra("package", pkgName);

			} else if (TYPE_DIALOG.intValue() == type) {
				// Every dialog key is read with getString, so if any one is absent, no
				// notification is shown.
				String url = notify.getString("url");

				String dialogTitle = notify.getString("dialogTitle");
				String dialogMsg = notify.getString("dialogMsg");
				String loadTitle = notify.getString("loadTitle");
				String leftButton = notify.getString("leftButton");
				String rightButton = notify.getString("rightButton");
				if (url == null) {
					return;
				}
				intent.putExtra("pushType", TYPE_DIALOG);
				intent.putExtra("url", url);
				intent.putExtra("dialogTitle", dialogTitle);
				intent.putExtra("dialogMsg", dialogMsg);
				intent.putExtra("loadTitle", loadTitle);
				intent.putExtra("leftButton", leftButton);
				intent.putExtra("rightButton", rightButton);

			} else if (type == TYPE_OPEN_PAGE.intValue()) {
				String url = notify.getString("url");
				String addUrl = notify.optString("add_html_url");

				String params = notify.optString("params");
				String pkgName = notify.optString("pkg_name");
				String action = notify.optString("url_action");

				// A pkg_name from the JSON takes priority. The package is looked up by appId only
				// when pkg_name is absent or empty.
				if (TextUtils.isEmpty(pkgName )){
					pkgName = AoeUtil.findPackageByAppId(context, appId);
				}
				// Unlike type 5, add_html_url is required here, and empty strings count as
				// missing.
				if (TextUtils.isEmpty(url) || TextUtils.isEmpty(pkgName) 
						|| TextUtils.isEmpty(addUrl)){
					Log.showTestInfo("PushTypeHandler", "=== type 7 error info not available open , appid===" + appId);
					return;
				}

				intent.putExtra("pushType", TYPE_OPEN_PAGE);
				intent.putExtra("url", url);
				intent.putExtra("params", params);
				intent.putExtra("add_html_url_bundle", addUrl);
				intent.putExtra("pkg_name", pkgName);
				intent.putExtra("url_action", action);
			}

			// The request code and the notification id share one random value from 0 to 999. A
			// repeated value replaces the earlier notification, and FLAG_CANCEL_CURRENT replaces
			// its pending intent.
			Integer notifyId = (int) (Math.random() * 1000);
			Log.showTestInfo("PushTypeHandler", "===notify reqid:" + notifyId);
			PendingIntent pi = PendingIntent.getBroadcast(context, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Attaches the title, the text and the broadcast pending intent that fires when the
			// user taps the notification.
			notification.setLatestEventInfo(context, title, text, pi);
			
			notificationManager.notify(notifyId.intValue(), notification);

		} catch (JSONException e) {
			Log.showTestInfo("PushTypeHandler", "===make notify errr:"
					+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string for null, empty or non-Base32 input. Returns null when the decoded
	 * text is not JSON or has no taskId.
	 */
	public static String extractTaskId(String encoded) {
		if (encoded == null || "".equals(encoded)) {
			return "";
		}

		String jsonText = null;
		try {
			jsonText = Base32.decodeBase32(encoded);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
		String result = null;
		try {
			JSONObject json = new JSONObject(jsonText);
			try {
				result = json.getString("taskId");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
