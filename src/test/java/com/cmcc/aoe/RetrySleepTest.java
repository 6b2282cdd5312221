package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.os.SystemClock;

import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.ChangeSource;
import com.cmcc.aoe.data.StatusListener;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.GatewayStandIn;

/**
 * J7: with no gateway the DNS step is retried after 5, 10 and 15 s, then the client sleeps 10
 * minutes and registers again when it wakes. Issue 5: a DNS answer without PORT fails that step.
 */
@RunWith(RobolectricTestRunner.class)
public class RetrySleepTest {
	final List<String> calls = RegistrationTest.calls;
	final GatewayStandIn gateway = new GatewayStandIn();
	final List<AoeState> states = new Vector<AoeState>();
	final List<Long> dnsSteps = new Vector<Long>();

	@After
	public void tearDown() throws Exception {
		gateway.stop();
	}

	@Test
	public void retriesThenSleepsThenRegisters() throws Exception {
		calls.clear();
		AoiRuntime.aoiHandler.listeners.add((StatusListener) status -> {
			if (status.getSource() == ChangeSource.EBusiness) {
				states.add(status.getServiceState());
				if (status.getServiceState() == AoeState.AOI_DNS_REGING) {
					dnsSteps.add(System.currentTimeMillis());
				}
			}
		});
		// the phone starts without a network, which then comes up with no gateway to reach
		Host host = new Host(RegistrationTest.App.class);
		host.network(false);
		host.start();
		host.networkChange(true);
		String sleep = "com.synolor.aoe.nocard.sleep";
		host.await("sleep", 45000, () -> dnsSteps.size() == 4 && host.alarm(sleep) != null);
		for (int i = 1; i < 4; i++) {
			assertTrue("pause " + i, dnsSteps.get(i) - dnsSteps.get(i - 1) >= i * 5000);
		}
		ScheduledAlarm alarm = host.alarm(sleep);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 600000, alarm.triggerAtTime);
		assertEquals(4, dnsSteps.size());

		// the gateway is back, its first DNS answer without PORT; the sleep ends
		gateway.omitPortInNextDnsAnswer();
		gateway.start();
		alarm.operation.send();
		host.await("onInit", 30000, () -> calls.contains("init 0 " + gateway.tokenFor(Host.APP_ID)));
		assertTrue(states.contains(AoeState.AOI_DNS_REG_FAILED));
		StringBuilder sent = new StringBuilder();
		gateway.received().forEach(m -> sent.append(m.getClass().getSimpleName()).append(' '));
		assertTrue(sent.toString(), sent.toString().startsWith("REG REG PASS REG "));
	}
}
