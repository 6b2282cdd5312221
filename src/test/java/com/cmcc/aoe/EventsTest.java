package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;

import com.cmcc.aoe.sdk.AoiSDK;
import com.synolor.gegw.aoi.protocol.ACT;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;

/** J5: AoiSDK's events reach the service and come back as callbacks. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	final List<String> calls = RegistrationTest.calls;
	final GatewayStandIn gateway = new GatewayStandIn();
	Host host;

	@Before
	public void setUp() throws Exception {
		calls.clear();
		gateway.start();
		host = new Host(RegistrationTest.App.class);
		host.start();
		host.await("onInit", 20000, () -> !calls.isEmpty());
		calls.clear();
	}

	@After
	public void tearDown() throws Exception {
		gateway.stop();
	}

	@Test
	public void eventsAreAnswered() throws Exception {
		AoiSDK sdk = AoiSDK.getInstance();
		// 22, the SDK's own check, is answered without a callback
		sdk.sendEvent(22);
		sdk.sendEvent(64);
		host.await("onState", 2000, () -> !calls.isEmpty());
		assertEquals("state 2030", calls.get(0));

		sdk.sendEvent(66);
		host.await("onFindToken", 2000, () -> calls.size() == 2);
		assertEquals("token 0 " + gateway.tokenFor(Host.APP_ID), calls.get(1));

		int acts = Host.count(gateway.received(), ACT.class);
		sdk.sendEvent(65);
		host.await("ACT", 5000, () -> Host.count(gateway.received(), ACT.class) == acts + 1);
		assertEquals(2, calls.size());
	}
}
