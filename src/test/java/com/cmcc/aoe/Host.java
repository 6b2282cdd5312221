package com.cmcc.aoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.cmcc.aoe.sdk.AoiCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android system for the SDK under Robolectric: gives the app its meta-data, runs the
 * services that the code starts and binds, and turns the main looper.
 */
public final class Host {
	public static final String APP_ID = "123456789012";

	public final Application app = RuntimeEnvironment.getApplication();
	public AoeService service;
	private final List<String> log = new ArrayList<String>();

	public Host(Class<? extends AoiCallback> callback) {
		ApplicationInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putString("appid_with_aoe", "aoe(" + APP_ID + ")");
		info.metaData.putString("aoicallback", callback.getName());
		network(true);
	}

	/** A connected mobile network on APN cmnet, or none. */
	public void network(boolean connected) {
		NetworkInfo net = null;
		if (connected) {
			net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(net).setExtraInfo("cmnet");
			ReflectionHelpers.setField(net, "mTypeName", "MOBILE");
		}
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(net);
	}

	/** The network changes and the SDK's service hears CONNECTIVITY_ACTION (at once the first time, else 10 s later). */
	public void networkChange(boolean connected) {
		network(connected);
		app.startService(new Intent(app, AoeService.class).setAction(ConnectivityManager.CONNECTIVITY_ACTION));
		pump();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}

	/** The app's own start, as the SDK's rebind does it: WAKEUP_APP_REBIND -> RebindReceiver -> BindAoeService. */
	public void start() {
		aoeService();
		app.sendBroadcast(new Intent("com.aoe.action.WAKEUP_APP_REBIND").setPackage(app.getPackageName()));
		pump();
	}

	/** Runs what is due on the main looper and the services that were started meanwhile. */
	public void pump() {
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadow.getNextStartedService();
			if (intent != null) {
				startService(intent);
			}
		} while (intent != null);
	}

	private void startService(Intent intent) {
		String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (BindAoeService.class.getName().equals(cls)) {
			ServiceController<BindAoeService> bind = Robolectric.buildService(BindAoeService.class, intent).create();
			bind.get().onStartCommand(intent, 0, 1);
		} else if (AoeService.class.getName().equals(cls)) {
			aoeService().onStartCommand(intent, 0, 1);
		}
	}

	/** The SDK's service, created once and handed to whoever binds it. */
	public AoeService aoeService() {
		if (service == null) {
			service = Robolectric.buildService(AoeService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app.getPackageName(), AoeService.class.getName()), service.onBind(null));
		}
		return service;
	}

	/** The scheduled alarm whose broadcast has the action, or null. */
	public ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	/** How many of the items are of the type. */
	public static int count(Iterable<?> items, Class<?> type) {
		int n = 0;
		for (Object item : items) {
			n += type.isInstance(item) ? 1 : 0;
		}
		return n;
	}

	/** Pumps until the condition holds, failing after the given time. */
	public void await(String what, long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pump();
			Thread.sleep(20);
		}
	}
}
