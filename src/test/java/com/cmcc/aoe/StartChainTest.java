/*
 * Starts the app with no network and checks the binding itself: one service connection after the
 * start, still one after a forced rebind, and the same callback instance. It then calls the
 * ProcessorUtil reply helpers directly, sends two events, and expects each reply, in order, as a
 * line in the callback log.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.util.ProcessorUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: BindAoeService binds AoiSDK to AoeService, and each reply becomes its callback. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
	Host host;

	@Before
	public void setUp() {
		RegistrationTest.calls.clear();
		host = new Host(RegistrationTest.App.class);
		// With no network, registration can't reach a gateway, so only the replies injected below
		// enter the log.
		host.network(false);
	}

	@Test
	public void startBindsOnceAndRepliesReachTheCallback() throws Exception {
		host.start();
		AoiCallback callback = AoiSDK.getAoiCallback();
		assertTrue(callback instanceof RegistrationTest.App);
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());

		host.app.sendBroadcast(new Intent("com.aoe.action.WAKEUP_APP_REBIND")
				.setPackage(host.app.getPackageName()).putExtra("REBIND", "FORCE_APP_REBIND"));
		host.pump();
		assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
		assertTrue(callback == AoiSDK.getAoiCallback());
		// The second condition accepts any session, so the wait passes once the bind has recorded
		// some app id.
		host.await("registration", 2000, () -> AoeService.sessionMap.containsKey(Host.APP_ID)
				|| AoeService.sessionMap.size() > 0);

		// Cleared again so that only the six injected replies are counted.
		RegistrationTest.calls.clear();
		ProcessorUtil.callbackRegister(host.app, Host.APP_ID, "reg", "tok1", null);
		ProcessorUtil.callbackNotification(host.app, Host.APP_ID, 0, null, "notiResp", "hello".getBytes(), "m1", null);
		ProcessorUtil.callbackResult(host.app, Host.APP_ID, "POSTSUCC", "data".getBytes(), "R200");
		ProcessorUtil.callbackErrorCode(host.app, Host.APP_ID, -1);
		AoiSDK.getInstance().sendEvent(64);
		AoiSDK.getInstance().sendEvent(66);
		host.await("replies", 2000, () -> RegistrationTest.calls.size() == 6);
		assertEquals("[init 0 tok1, notify 200 hello, post 200 data, unreg -1, state 3001, token -1 null]",
				RegistrationTest.calls.toString());
	}
}
