/*
 * Builds AOEMessageBoxActivity and AOEMessagDetailActivity with Robolectric over rows written
 * straight into the "rich_message" table through MessageDao. Before each test, external storage is
 * set as mounted and StatFs figures are registered for it. The detail test serves a page from a
 * local HttpServer. It checks the page load, the "aoe" JS bridge and the saved copy that later
 * replaces the URL.
 */
package com.cmcc.aoe.richpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.aoe.Host;
import com.cmcc.aoe.R;
import com.cmcc.aoe.core.db.dao.MessageDao;
import com.cmcc.aoe.richpush.messagebox.AOEMessagDetailActivity;
import com.cmcc.aoe.richpush.messagebox.DetailJsInterface;
import com.cmcc.aoe.richpush.messagebox.AOEMessageBoxActivity;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** J17: the message box lists the app's rich messages, the detail screen shows one and its JS bridge works. */
@RunWith(RobolectricTestRunner.class)
public class RichPushScreensTest {

	private final Host host = new Host(AoiCallback.class);

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	private void store(String appId, String msgId, String title, long time) {
		ContentValues row = new ContentValues();
		row.put("appid", appId);
		row.put("msgid", msgId);
		row.put("title", title);
		row.put("url", "http://push.example/" + msgId);
		row.put("time", time);
		SQLiteDatabase db = new MessageDao(host.app).getWritableDatabase();
		db.insert("rich_message", null, row);
		db.close();
	}

	/**
	 * Pops the next started activity, requires it to be the detail screen and returns its
	 * RichPushData.
	 */
	private RichPushMessage openedDetail() {
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(AOEMessagDetailActivity.class.getName(), next.getComponent().getClassName());
		return (RichPushMessage) next.getSerializableExtra("RichPushData");
	}

	@Test
	public void emptyBoxShowsTheEmptyView() {
		// Only another app's message is stored, so the box shows its empty view and hides the
		// list.
		store("999999999999", "other", "another app's", 1);
		AOEMessageBoxActivity box = Robolectric.buildActivity(AOEMessageBoxActivity.class).setup().get();
		assertEquals(View.VISIBLE, box.findViewById(R.id.rlAOEMsgboxEmpty).getVisibility());
		assertEquals(View.GONE, box.findViewById(R.id.lstAOEMsgBox).getVisibility());
	}

	@Test
	public void boxListsTheAppsMessagesAndOpensThem() {
		store(Host.APP_ID, "m1", "first", 1000);
		store(Host.APP_ID, "m2", "second", 2000);
		store("999999999999", "other", "another app's", 3000);
		AOEMessageBoxActivity box = Robolectric.buildActivity(AOEMessageBoxActivity.class).setup().get();
		ListView list = box.findViewById(R.id.lstAOEMsgBox);
		assertEquals(View.GONE, box.findViewById(R.id.rlAOEMsgboxEmpty).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		// Only this app's two rows are listed, and row 0 is "second" (time 2000), so newer
		// messages come first.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("second", ((TextView) row.findViewById(R.id.txtAOEMsgItemTitle)).getText().toString());

		// Position 1 is the older message, "m1".
		list.performItemClick(null, 1, 1);
		assertEquals("m1", openedDetail().msgId);

		// opened from a push with its MsgId: straight to the detail screen
		Robolectric.buildActivity(AOEMessageBoxActivity.class,
				new Intent().putExtra("MsgId", "m9").putExtra("PushPropertyData", "http://push.example/m9")).setup();
		RichPushMessage pushed = openedDetail();
		assertEquals("m9 http://push.example/m9", pushed.msgId + " " + pushed.url);
	}

	private AOEMessagDetailActivity detail(String msgId, String url) {
		RichPushMessage message = new RichPushMessage();
		message.msgId = msgId;
		message.url = url;
		return Robolectric.buildActivity(AOEMessagDetailActivity.class,
				new Intent().putExtra("RichPushData", message)).setup().get();
	}

	@Test
	public void detailLoadsTheUrlOrTheSavedPageAndItsBridgeWorks() throws Exception {
		// Port 0 makes the server take a free port, which goes into the page URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", exchange -> {
			byte[] body = "<p>rich</p>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://push.example:" + server.getAddress().getPort() + "/page";
		// The stored token is what getClientToken returns while the message's page is shown.
		AccountCache.getInstance(host.app).saveRecord(new AppRecord(Host.APP_ID, host.app.getPackageName(), "tok1"));
		try {
			AOEMessagDetailActivity page = detail("d1", url);
			WebView web = page.findViewById(R.id.wVMsgDetail);
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			// After onPageFinished the progress bar is gone.
			assertEquals(View.GONE, page.findViewById(R.id.pbLoading).getVisibility());

			DetailJsInterface js = (DetailJsInterface) shadowOf(web).getJavascriptInterface("aoe");
			assertEquals("tok1", js.getClientToken());
			String html = js.getResponseByUrl(url);
			assertEquals("<p>rich</p>", html);
			assertEquals(true, js.saveHtml(html));
			// With "mp4" mapped, playVideo starts an activity with the video URL and the
			// "video/mp4" type.
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
			js.playVideo("http://push.example/v.mp4");
			Intent video = shadowOf(host.app).getNextStartedActivity();
			assertEquals("http://push.example/v.mp4 video/mp4", video.getData() + " " + video.getType());

			// a page of another site, reached from the message's page, gets nothing from the bridge
			shadowOf(web).getWebViewClient().onPageStarted(web, "http://other.example/page", null);
			assertNull(js.getClientToken());
			assertEquals("", js.getResponseByUrl(url));
			assertFalse(js.saveHtml("<p>other</p>"));
		} finally {
			server.stop(0);
		}
		// the saved page is what the message shows next time
		String file = AoeUtil.getBaseDir(host.app) + "files/html/d1.html";
		assertEquals("<p>rich</p>", new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		WebView web = detail("d1", url).findViewById(R.id.wVMsgDetail);
		assertEquals("file://" + file, shadowOf(web).getLastLoadedUrl());
	}
}
