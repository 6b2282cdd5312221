/*
 * Robolectric tests that drive the SDK's broadcast handlers through real broadcasts. setUp gives
 * the app an SDK app id and a launcher screen, then registers the receivers a running AoeService
 * would, without opening its gateway connection. Most tests fire a broadcast through send or sms,
 * which idle the main looper so delivery completes. They then check what came out: the started
 * activity or service, the report file that report() reads, the entry queued under id 99, or the
 * posted notification. The default time zone is moved so that every report time falls at 15:xx or
 * 16:xx local time.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.cmcc.aoe.activity.MessageAlert;
import com.cmcc.aoe.business.ReportLogFile;
import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiMessageEntry;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.receiver.PackageReceiver;
import com.cmcc.aoe.receiver.SMSDataReceiver;
import com.cmcc.aoe.receiver.SMSWakeupReceiver;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AoeInstalledAppFinder;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.synolor.gegw.aoi.protocol.LOG;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

/** J8-J13: the SDK's broadcast handlers, each reached by its broadcast, with the service's receivers registered. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastHandlersTest {
	/**
	 * Twelve digits, the same id as in the "aoe(...)" meta-data; it also names the click action
	 * and the report file.
	 */
	static final String APP_ID = "123456789012";
	static final String OTHER = "com.example.other";
	/** A report time written at 15:xx or 16:xx (the test's local time) on a 24-hour clock. */
	static final String PM = "\\d{8}1[56]\\d{4}";

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadow = shadowOf(app);
	final ComponentName launcher = new ComponentName(app.getPackageName(), "com.example.Main");
	AoeService service;

	/** Before the app's receivers are made: the local time is 15:xx. */
	@BeforeClass
	public static void afternoon() {
		// This offset puts local time at 15:xx. At 02:xx UTC it is +13; at 00:xx it would be +15,
		// so 24 is taken off and -9 gives 15:xx on the previous day, keeping offsets within
		// -9..+14. A 12-hour format would write 03, which PM rejects.
		int offset = 15 - LocalTime.now(ZoneOffset.UTC).getHour();
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
	}

	@Before
	public void setUp() throws Exception {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ApplicationInfo info = pm.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// Gives this app its SDK app id under the "appid_with_aoe" key, in the form "aoe(<id>)".
		info.metaData = new Bundle();
		info.metaData.putString("appid_with_aoe", "aoe(" + APP_ID + ")");
		// A MAIN/LAUNCHER activity is what a pushType 2 click starts, as the first test checks.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, main);
		// Clears whatever an earlier test class left before this test builds its own state.
		reset();
		// Records the installed apps that carry an SDK app id; the package test shows
		// AoeInstalledAppFinder answering from this list.
		AoeUtil.syncAllApps(app);
		// what the running service registers (AoeInitTask), without its connection
		service = Robolectric.buildService(AoeService.class).get();
		// get() runs no lifecycle, so onCreate never runs and appContext has to be set before
		// registerReceivers uses it.
		service.appContext = app;
		AoeService.registerReceivers(service);
	}

	/** The SDK's account cache, report files and send queue outlive a test: each one starts and ends empty. */
	@After
	public void reset() {
		AccountCache.getInstance(app).clear();
		ReportLogFile.clearLogs();
		// removeById is called until it answers false, so every queued entry with id 99 is
		// dropped; assertLogSent finds the LOG upload under that id.
		while (AoiRuntime.sendQueue.removeById("99")) {
		}
	}

	@Test
	public void notificationClickOpensWhatItsTypeSays() throws Exception {
		// pushType 2 starts the launcher and writes a 01 report: app id, an empty token because no
		// record is saved, then the time, taskId and msgId.
		send(click(2));
		assertEquals(launcher, shadow.getNextStartedActivity().getComponent());
		assertTrue(report().matches(APP_ID + ",,01\\|" + PM + "\\|t1\\|m1"));

		send(click(3).putExtra("url", "http://push.example/a"));
		assertView("http://push.example/a", shadow.getNextStartedActivity());

		// pushType 5 starts the class named by url inside the package given by the package extra.
		send(click(5).putExtra("package", OTHER).putExtra("url", OTHER + ".Page"));
		assertEquals(new ComponentName(OTHER, OTHER + ".Page"), shadow.getNextStartedActivity().getComponent());
		// a screen of this app that is not exported: the fallback page, or nothing without one
		send(click(5).putExtra("package", app.getPackageName()).putExtra("url", MessageAlert.class.getName())
				.putExtra("add_html_url_bundle", "http://push.example/b"));
		assertView("http://push.example/b", shadow.getNextStartedActivity());
		send(click(5).putExtra("package", app.getPackageName()).putExtra("url", MessageAlert.class.getName()));
		assertNull(shadow.getNextStartedActivity());

		// pushType 7 takes the package from pkg_name, the class from url and the action from
		// url_action, and passes params along as an extra.
		send(click(7).putExtra("pkg_name", OTHER).putExtra("url", OTHER + ".Page").putExtra("params", "p=1")
				.putExtra("url_action", "com.example.SHOW"));
		Intent page = shadow.getNextStartedActivity();
		assertEquals(new ComponentName(OTHER, OTHER + ".Page"), page.getComponent());
		assertEquals("com.example.SHOW", page.getAction());
		assertEquals("p=1", page.getStringExtra("params"));

		// without the appId extra the click is ignored: nothing opened, nothing reported
		String before = report();
		// The cast picks the String overload, so the appId extra is present but null.
		send(click(2).putExtra("appId", (String) null));
		assertNull(shadow.getNextStartedActivity());
		assertEquals(before, report());
	}

	@Test
	public void dialogClickShowsMessageAlertWhoseButtonsWork() throws Exception {
		// pushType 6 opens MessageAlert with the dialog texts and the file to download.
		send(click(6).putExtra("url", "http://push.example/app.apk").putExtra("dialogTitle", "Update")
				.putExtra("dialogMsg", "New version").putExtra("loadTitle", "app.apk")
				.putExtra("leftButton", "Get").putExtra("rightButton", "Later"));
		Intent it = shadow.getNextStartedActivity();
		assertEquals(MessageAlert.class.getName(), it.getComponent().getClassName());

		// The started intent is fed to a real MessageAlert, so its layout and buttons can be
		// driven.
		MessageAlert alert = Robolectric.buildActivity(MessageAlert.class, it).setup().get();
		assertEquals("Update", alert.getTitle().toString());
		assertEquals("New version", ((TextView) view(alert, "message")).getText().toString());
		assertEquals("Later", ((Button) view(alert, "cancle")).getText().toString());
		Button confirm = (Button) view(alert, "confirm");
		assertEquals("Get", confirm.getText().toString());
		// Confirm closes the dialog, queues one DownloadManager request for url titled by
		// loadTitle, and writes a 09 report; the leading .* allows any entries before it.
		confirm.performClick();
		assertTrue(alert.isFinishing());
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals(Uri.parse("http://push.example/app.apk"), shadowOf(request).getUri());
		assertEquals("app.apk", shadowOf(request).getTitle().toString());
		assertTrue(report().matches(".*,09\\|" + PM + "\\|t1\\|m1"));

		// A second dialog from the same intent: cancel closes it and the request count stays at 1.
		MessageAlert other = Robolectric.buildActivity(MessageAlert.class, it).setup().get();
		view(other, "cancle").performClick();
		assertTrue(other.isFinishing());
		assertEquals(1, shadowOf(dm).getRequestCount());
	}

	@Test
	public void businessReportsAreWrittenAndSentAsLog() throws Exception {
		// The saved record puts its token, tok, into the line's second field.
		AccountCache.getInstance(app).saveRecord(new AppRecord(APP_ID, app.getPackageName(), "tok"));
		// no taskId: the report keeps an empty field
		send(new Intent("com.cmcc.aoe.business.report").putExtra("key", "01").putExtra("appId", APP_ID)
				.putExtra("msgId", "m1"));
		send(business("v"));
		String report = report();
		// Entries share one line after the app id and token, separated by commas, each as
		// key|time|fields. The missing taskId leaves "||" between time and msgId, and nothing is
		// queued yet under id 99.
		assertTrue(report, report.matches(APP_ID + ",tok,01\\|" + PM + "\\|\\|m1,03\\|" + PM + "\\|v"));
		assertNull(AoiRuntime.sendQueue.findById("99"));

		// With the service marked running, the "report" key queues the whole line plus a trailing
		// comma as a LOG. The state then moves to NETWORK_AVAILABLE.
		AoiRuntime.aoiHandler.setServiceState(AoeState.AOE_SERVICE_RUNNED);
		send(new Intent("com.cmcc.aoe.business.report").putExtra("key", "report"));
		assertLogSent(report + ",");
	}

	@Test
	public void businessReportsPastTheSizeLimitAreSent() throws Exception {
		// One hundred zeros. Each entry adds 119 characters (",03|", 14 time digits, "|", the
		// value), so the 13-character header plus ten entries is 1,203 characters and twenty is
		// 2,393.
		String value = String.format("%0100d", 0);
		// Ten reports stay under the limit. The next loop stops at the first report that gets the
		// file queued, after at most ten more.
		for (int i = 0; i < 10; i++) {
			send(business(value));
		}
		assertNull(AoiRuntime.sendQueue.findById("99"));
		for (int i = 0; i < 10 && AoiRuntime.sendQueue.findById("99") == null; i++) {
			send(business(value));
		}
		// No record was saved, so the queued content starts with the app id, an empty token and
		// the first 03 entry.
		assertTrue(new String(AoiRuntime.sendQueue.findById("99").payload.content).startsWith(APP_ID + ",,03|"));
	}

	@Test
	public void timeTickAtTheSetMinuteTrimsAReportLogOverItsLimit() throws Exception {
		// 5,000 characters, written straight to the file with an empty token, so the log is over
		// its limit.
		ReportLogFile.writeLog(APP_ID, "", String.format("%05000d", 0));
		service.time.setToNow();
		// Setting the trim hour and minute to the current time makes this tick land on the set
		// minute, and the file is then emptied.
		AoeService.baseIntervalA = service.time.hour;
		AoeService.startOffset = service.time.minute;
		send(new Intent(Intent.ACTION_TIME_TICK));
		assertEquals(0, report().length());
	}

	@Test
	public void packageAddedAndRemovedKeepTheAppListsAndWakeTheService() throws Exception {
		// Each test here that expects AoeService to be started first makes it show as running.
		running();
		install();
		register(new PackageReceiver());
		// Adding OTHER saves an account record for its app id and starts AoeService with the
		// package-connect action.
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + OTHER)));
		assertEquals(OTHER, AccountCache.getInstance(app).getRecord("222222222222").packageName);
		assertStarted("com.synolor.aoe.package.connect");

		// The installed-app list is rebuilt here so that it holds OTHER before the removal is
		// checked.
		AoeUtil.syncAllApps(app);
		assertEquals("222222222222", AoeInstalledAppFinder.getInstance(app).findByPackage(OTHER).appId);
		// Removal drops OTHER from both the account cache and the installed-app list.
		send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + OTHER)));
		assertNull(AccountCache.getInstance(app).getRecord("222222222222"));
		assertNull(AoeInstalledAppFinder.getInstance(app).findByPackage(OTHER));
	}

	@Test
	public void networkChangeWakesTheService() throws Exception {
		running();
		// The service is started with the connectivity action itself as its intent action.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertStarted(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	@Test
	public void closeStopsTheTargetPackagesService() throws Exception {
		// no processes to kill: the pidarray extra is absent
		AoeUtil.sendCloseBroadcast(app, app.getPackageName(), new ArrayList(), "test");
		// The close broadcast is delivered only when the main looper runs; after that the service
		// has stopped itself.
		idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void wakeupSmsReportsAndReconnects() throws Exception {
		running();
		registerSms();
		AccountCache.getInstance(app).saveRecord(new AppRecord(APP_ID, app.getPackageName(), "tok"));
		AoiRuntime.aoiHandler.setServiceState(AoeState.AOE_SERVICE_RUNNED);
		// The base32 form of the twelve-digit app id is 20 characters; the first 8 and the last 12
		// are sent as the two parts.
		String wakeup = base32(APP_ID);
		sms(16860, wakeup.substring(0, 8), wakeup.substring(8)); // a message of two parts
		// The wakeup writes a 04 entry that holds only a time, and the state, RUNNED before,
		// becomes NETWORK_AVAILABLE.
		assertTrue(report().matches(APP_ID + ",tok,04\\|" + PM));
		assertEquals(AoeState.NETWORK_AVAILABLE, AoiRuntime.aoiHandler.getStatus().getServiceState());
	}

	@Test
	public void dataSmsNotifiesAndItsClickOpensTheUrl() throws Exception {
		registerSms();
		// fewer than five fields: no app id, nothing shown
		sms(16861, APP_ID + "|m7|Hello|20240101");
		assertEquals(0, notifications().getAllNotifications().size());

		// Now there is a fifth field, 3, and the url arrives as the second part. The notification
		// posted for it writes a 07 entry with msgId m7.
		sms(16861, APP_ID + "|m7|Hello|20240101|3|", "http://push.example/s");
		Notification n = notifications().getAllNotifications().get(0);
		assertTrue(report().matches(APP_ID + ",,07\\|" + PM + "\\|m7"));
		// Firing the notification's PendingIntent and idling opens the url and appends an 08 entry
		// after the 07.
		n.contentIntent.send();
		idle();
		assertView("http://push.example/s", shadow.getNextStartedActivity());
		assertTrue(report().matches(APP_ID + ",,07\\|" + PM + "\\|m7,08\\|" + PM + "\\|m7"));
	}

	Intent click(int type) {
		// Each app id has its own click action, and the extras fill the report's taskId and msgId
		// fields.
		return new Intent("com.synolor.receiver.appid." + APP_ID).putExtra("appId", APP_ID).putExtra("pushType", type)
				.putExtra("taskId", "t1").putExtra("msgId", "m1");
	}

	static Intent business(String value) {
		return new Intent("com.cmcc.aoe.business.report").putExtra("key", "03").putExtra("appId", APP_ID)
				.putExtra("value", value);
	}

	void send(Intent intent) {
		// Robolectric posts broadcasts to the main looper, so idling is what delivers them and
		// lets the receivers finish.
		app.sendBroadcast(intent);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String report() throws Exception {
		// Reads this app's whole report log; an absent file reads as empty.
		File file = new File(ReportLogFile.getLogFilePath(APP_ID));
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	static void assertView(String url, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(url), intent.getData());
	}

	static void assertLogSent(String logs) {
		AoiMessageEntry entry = AoiRuntime.sendQueue.findById("99");
		assertEquals("log", entry.payload.type);
		assertEquals(logs, new String(entry.payload.content));
		assertTrue(entry.message instanceof LOG);
		assertEquals(AoeState.NETWORK_AVAILABLE, AoiRuntime.aoiHandler.getStatus().getServiceState());
	}

	void assertStarted(String action) {
		// getNextStartedService consumes the intent, so each call checks the next start in order.
		Intent started = shadow.getNextStartedService();
		assertEquals(new ComponentName(app, AoeService.class), started.getComponent());
		assertEquals(action, started.getAction());
	}

	static android.view.View view(MessageAlert alert, String id) {
		return alert.findViewById(alert.getResources().getIdentifier(id, "id", alert.getPackageName()));
	}

	/** This app's AoeService shows as running, as ActivityManager reports it. */
	void running() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, AoeService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	/** Another app that embeds the SDK, app id 222222222222. */
	void install() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo pi = new PackageInfo();
		pi.packageName = OTHER;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = OTHER;
		pi.applicationInfo.sourceDir = "/data/app/" + OTHER + "/base.apk";
		pi.applicationInfo.metaData = new Bundle();
		// OTHER's own SDK app id, which the package tests look up.
		pi.applicationInfo.metaData.putString("appid_with_aoe", "aoe(222222222222)");
		pm.installPackage(pi);
		ServiceInfo si = new ServiceInfo();
		si.packageName = OTHER;
		si.name = AoeService.class.getName();
		si.exported = true;
		si.applicationInfo = pi.applicationInfo;
		si.metaData = new Bundle();
		si.metaData.putString("service_version", "1.2.4");
		pm.addOrUpdateService(si);
		// OTHER also exports AoeService with a version and the register filter, the way an app
		// that embeds the SDK would.
		pm.addIntentFilterForService(new ComponentName(OTHER, si.name), new IntentFilter("com.cmcc.aoe.AOEService.Register"));
	}

	/** Under Robolectric broadcasts with a data URI reach run-time receivers only: registered with the manifest's filters. */
	void register(BroadcastReceiver receiver) {
		ComponentName name = new ComponentName(app, receiver.getClass());
		for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(name)) {
			app.registerReceiver(receiver, filter);
		}
	}

	void registerSms() {
		register(new SMSWakeupReceiver());
		register(new SMSDataReceiver());
	}

	/** The ordered DATA_SMS_RECEIVED broadcast of 8-bit SMS-DELIVER PDUs to the port, one a part. */
	void sms(int port, String... parts) {
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			byte[] data = parts[i].getBytes();
			// Built per part: fixed header bytes, then the user-data length and the port header,
			// then the text. The port goes high byte first, so 16860 (0x41DC) gives 0x41 then
			// 0xDC.
			ByteArrayOutputStream pdu = new ByteArrayOutputStream();
			// no SMSC; SMS-DELIVER with a header; sender 1065; PID; DCS 8-bit; 2024-01-01 00:00:00
			pdu.writeBytes(new byte[] { 0, 0x40, 4, (byte) 0x81, 0x01, 0x56, 0, 4, 0x42, 0x10, 0x10, 0, 0, 0, 0 });
			// user data length, header: 16-bit application port addressing
			pdu.writeBytes(new byte[] { (byte) (7 + data.length), 6, 5, 4, (byte) (port >> 8), (byte) port, 0, 0 });
			pdu.writeBytes(data);
			pdus[i] = pdu.toByteArray();
		}
		app.sendOrderedBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:" + port))
				.putExtra("pdus", pdus), null);
		idle();
	}

	/**
	 * Base32 encoding with the 32-character alphabet and no '=' padding. Each byte is shifted into
	 * buffer, and a character is taken for every 5 bits pending.
	 */
	static String base32(String s) {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		StringBuilder out = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : s.getBytes()) {
			buffer = buffer << 8 | b & 0xff;
			for (bits += 8; bits >= 5; ) {
				out.append(abc.charAt(buffer >> (bits -= 5) & 31));
			}
		}
		// Leftover bits are padded with zeros into one last character. "1" is 0x31 (00110001),
		// giving 00110 = G, then 001 padded to 00100 = E, so "GE"; the app id's 96 bits give 19
		// characters plus one leftover bit, 20 in all.
		return bits > 0 ? out.append(abc.charAt(buffer << (5 - bits) & 31)).toString() : out.toString();
	}

	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
