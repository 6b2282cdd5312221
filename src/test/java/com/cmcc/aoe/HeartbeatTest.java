package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cmcc.aoe.gateway.AoiGwConnection;
import com.synolor.gegw.aoi.protocol.ACT;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.factory.BaseFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** J6: the heartbeat alarm sends ACT, its answer re-arms it, a missing answer registers again. */
public class HeartbeatTest extends GatewayTest {
	static final String WAKEUP = "com.synolor.aoe.prod.wakeupsys", TIMEOUT = WAKEUP + ".timeout";

	@Test
	public void heartbeat() throws Exception {
		host.start();
		host.await("onInit and alarm", 20000, () -> !calls.isEmpty() && host.alarm(WAKEUP) != null);
		ScheduledAlarm wakeup = host.alarm(WAKEUP);
		assertEquals(590000, wakeup.interval);

		// the alarm's time: ACT; its answer cancels the time-out, re-arms the alarm and stores the time
		long before = System.currentTimeMillis();
		wakeup.operation.send();
		host.await("ACT answered", 5000, () -> rearmed(wakeup) && acts() == 1);
		assertNull(host.alarm(TIMEOUT));
		assertTrue(heart() >= before);
		assertEquals(heart() + 590000, host.alarm(WAKEUP).triggerAtTime);

		// a service start sends ACT only when the last one is 590 s old
		host.app.startService(new Intent(host.app, AoeService.class));
		host.pump();
		Thread.sleep(300);
		assertEquals(1, acts());
		ScheduledAlarm armed = host.alarm(WAKEUP);
		host.app.getSharedPreferences("aoe_sp", 4).edit().putLong("heart", before - 591000).commit();
		host.app.startService(new Intent(host.app, AoeService.class));
		host.await("ACT on start", 5000, () -> acts() == 2 && rearmed(armed));

		// no answer before the time-out: registration again
		gateway.ignoreNextAct();
		host.alarm(WAKEUP).operation.send();
		host.await("time-out armed", 5000, () -> acts() == 3 && host.alarm(TIMEOUT) != null);
		int regs = Host.count(gateway.received(), REG.class);
		host.alarm(TIMEOUT).operation.send();
		host.await("registration again", 15000, () -> calls.size() == 2);
		assertEquals("init 0 " + gateway.tokenFor(Host.APP_ID), calls.get(1));
		assertEquals(regs + 1, Host.count(gateway.received(), REG.class));

		// a heartbeat that can't be coded (a malformed passkey) releases the wake lock it took
		AoiGwConnection connection = AoiGwConnection.current;
		ReflectionHelpers.setField(connection, "passkey", "zz");
		connection.writeMessage(BaseFactory.getACT());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private boolean rearmed(ScheduledAlarm old) {
		ScheduledAlarm now = host.alarm(WAKEUP);
		return now != null && now.triggerAtTime > old.triggerAtTime;
	}

	private int acts() {
		return Host.count(gateway.received(), ACT.class);
	}

	private long heart() {
		return host.app.getSharedPreferences("aoe_sp", 4).getLong("heart", 0);
	}
}
