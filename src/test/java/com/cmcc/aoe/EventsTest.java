package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;

import com.cmcc.aoe.data.AoeState;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.sdk.AoiSDK;
import com.synolor.gegw.aoi.protocol.ACT;

import org.junit.Before;
import org.junit.Test;

/** J5: AoiSDK's events reach the service and come back as callbacks. */
public class EventsTest extends GatewayTest {

	@Before
	public void registered() throws Exception {
		host.start();
		host.await("onInit", 20000, () -> !calls.isEmpty());
		calls.clear();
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

		// the network is there and no step has started: 3000, not the 3001 of no network
		AoiRuntime.aoiHandler.listeners.clear();
		AoiRuntime.aoiHandler.setServiceState(AoeState.NETWORK_AVAILABLE);
		sdk.sendEvent(64);
		host.await("onState", 2000, () -> calls.size() == 3);
		assertEquals("state 3000", calls.get(2));
	}
}
