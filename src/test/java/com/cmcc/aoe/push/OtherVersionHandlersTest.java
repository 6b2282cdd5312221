/*
 * Exercises AOEBroadcastReceiver, AOEBootCompletedReceiver and the handlers of the
 * MESSAGE_RECEIVED and INTERNAL_SYNC broadcasts in a Host app. A receiver that passes a broadcast
 * to AoeService wraps the original intent in a "bundle" extra, which startedService() unpacks and
 * checks. Started services and activities are queued in the shadow app, so each check pops the
 * next one in order.
 */
package com.cmcc.aoe.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.Host;
import com.cmcc.aoe.business.ReportLogFile;
import com.cmcc.aoe.data.MessageInfo;
import com.cmcc.aoe.richpush.messagebox.AOEMessageBoxActivity;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AppRecord;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: the other version's receivers start the newest AOE service, open what a push names and sync messages. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionHandlersTest {

	private final Host host = new Host(AoiCallback.class);

	/** The next service started: AoeService of this app, with the given intent as its OriginalIntent. */
	private Bundle startedService(String action) {
		// Pops the next started service; a call with none queued fails on the null intent.
		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals(new ComponentName(host.app, AoeService.class), started.getComponent());
		Bundle bundle = started.getBundleExtra("bundle");
		assertEquals(action, ((Intent) bundle.getParcelable("OriginalIntent")).getAction());
		return bundle;
	}

	private void broadcast(Intent intent) {
		host.app.sendBroadcast(intent);
		// Idling the main looper runs the receivers registered for the broadcast before the test
		// checks their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void broadcastReceiverStartsTheNewestService() {
		// No AoeService is running yet, so the service is started with ServiceRestarted set.
		new AOEBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(startedService(Intent.ACTION_BOOT_COMPLETED).getBoolean("ServiceRestarted"));

		// once the app's service runs, it gets the broadcast passed on
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(host.app, AoeService.class);
		shadowOf(host.app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
		new AOEBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED));
		Bundle bundle = startedService(Intent.ACTION_PACKAGE_ADDED);
		assertTrue(!bundle.containsKey("ServiceRestarted") && !bundle.containsKey("CloseOldService"));

		// a newer AOE service installed beside it: the running one is restarted to close itself
		ServiceInfo newer = new ServiceInfo();
		newer.packageName = "com.example.newer";
		newer.name = AoeService.class.getName();
		newer.applicationInfo = new ApplicationInfo();
		newer.applicationInfo.packageName = newer.packageName;
		newer.metaData = new Bundle();
		newer.metaData.putString("service_version", "1.2.10");
		shadowOf(host.app.getPackageManager()).addOrUpdateService(newer);
		shadowOf(host.app.getPackageManager()).addIntentFilterForService(
				new ComponentName(newer.packageName, newer.name), new IntentFilter("com.cmcc.aoe.AOEService.Register"));
		// The package manager now resolves the "com.cmcc.aoe.AOEService.Register" action to the
		// other package's service, whose meta-data gives "1.2.10", and the started service gets
		// CloseOldService.
		new AOEBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED));
		assertTrue(startedService(Intent.ACTION_PACKAGE_ADDED).getBoolean("CloseOldService"));
	}

	@Test
	public void bootCompletedStartsTheServiceFromBothReceivers() {
		// A PACKAGE_ADDED intent makes this receiver start nothing.
		new AOEBootCompletedReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED));
		assertNull(shadowOf(host.app).getNextStartedService());
		// One boot broadcast starts the service twice, both times with the boot action.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		startedService(Intent.ACTION_BOOT_COMPLETED);
		startedService(Intent.ACTION_BOOT_COMPLETED);
	}

	/**
	 * Sends a push with the given type and data and MsgId "m1", then returns the next started
	 * activity, which is null if none was started.
	 */
	private Intent push(int type, String data) {
		broadcast(new Intent("com.aoe.action.MESSAGE_RECEIVED").putExtra("PushType", type)
				.putExtra("PushPropertyData", data).putExtra("MsgId", "m1"));
		startedService("com.aoe.action.MESSAGE_RECEIVED"); // the push is passed on to the service
		return shadowOf(host.app).getNextStartedActivity();
	}

	@Test
	public void messageReceivedOpensWhatThePushTypeSays() throws Exception {
		// Main is made the launcher activity, so the cases that start the app resolve to it.
		ComponentName main = new ComponentName(host.app, "com.cmcc.aoe.Main");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, launcher);

		// Type 2 starts the activity class named in the data, type 3 with a URL opens it with
		// ACTION_VIEW, and type 5 opens the message box with MsgId and data.
		assertEquals("com.cmcc.aoe.activity.MessageAlert",
				push(2, "com.cmcc.aoe.activity.MessageAlert").getComponent().getClassName());
		Intent url = push(3, "http://push.example/news");
		assertEquals(Intent.ACTION_VIEW + " http://push.example/news", url.getAction() + " " + url.getData());
		assertEquals(main, push(3, null).getComponent()); // no URL: the app is started
		assertEquals(main, push(4, null).getComponent());
		Intent box = push(5, "http://push.example/rich");
		assertEquals(AOEMessageBoxActivity.class.getName(), box.getComponent().getClassName());
		assertEquals("m1 http://push.example/rich", box.getStringExtra("MsgId") + " " + box.getStringExtra("PushPropertyData"));

		// an activity that can't be found brings the app to the front
		shadowOf(host.app).checkActivities(true);
		assertEquals(main, push(2, "com.cmcc.aoe.NoSuchActivity").getComponent());
	}

	@Test
	public void internalSyncWritesTheMessageStateToTheReport() throws Exception {
		// The stored token "tok1" is what the report line carries after the app id.
		AccountCache.getInstance(host.app).saveRecord(new AppRecord(Host.APP_ID, host.app.getPackageName(), "tok1"));
		MessageInfo info = new MessageInfo();
		info.appId = Host.APP_ID;
		info.taskId = "t7";
		info.msgId = "m7";
		info.state = "09";
		broadcast(new Intent("com.aoe.action.INTERNAL_SYNC").putExtra("AOEInfo", info));
		// The report line must be "appId,tok1,09|x|t7|m7", where x is any text without a '|'.
		String report = new String(Files.readAllBytes(Paths.get(ReportLogFile.getLogFilePath(Host.APP_ID))));
		assertTrue(report, report.matches(Host.APP_ID + ",tok1,09\\|[^|]+\\|t7\\|m7"));
	}
}
