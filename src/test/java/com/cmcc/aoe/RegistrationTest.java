/*
 * Keeps one static call log shared by every test here. App is the callback class named in the
 * meta-data, and each of its methods appends a line such as "init 0 token" that tests compare as
 * strings. The test checks the first onInit and the stored token, then checks that a second init
 * for the same id is answered without any new message to the gateway. It also checks that the
 * helper returns digests of the token, id and property values.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.sdk.AoeHelperInternal;
import com.cmcc.aoe.util.DigestUtil;
import com.cmcc.aoe.storage.AccountCache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J1: the app's start ends in onInit with the token that the gateway issued. */
public class RegistrationTest extends GatewayTest {
	/**
	 * Static because the callback is named by class in the meta-data, so the log can't belong to
	 * an instance the test holds; each test clears it first.
	 */
	static final List<String> calls = new ArrayList<String>();

	public static class App extends AoiCallback {
		public void setContext(Context context) {}
		public void onInit(int iRet, String token) { calls.add("init " + iRet + " " + token); }
		public void onPostData(int iRet, byte[] data) { calls.add("post " + iRet + " " + new String(data)); }
		public void onNotifyData(int iRet, byte[] data) { calls.add("notify " + iRet + " " + new String(data)); }
		public void onUnregister(int iRet) { calls.add("unreg " + iRet); }
		public void onState(int iRet) { calls.add("state " + iRet); }
		public void onFindToken(int iRet, String token) { calls.add("token " + iRet + " " + token); }
	}

	@Test
	public void startRegistersThroughDnsPasskeyAndGateway() throws Exception {
		host.start();
		host.await("onInit", 20000, () -> !calls.isEmpty());
		String token = gateway.tokenFor(Host.APP_ID);
		assertEquals("init 0 " + token, calls.get(0));
		assertEquals(token, AccountCache.getInstance(host.app).getRecord(Host.APP_ID).token);

		// a reg still in either queue makes the service drop a second one
		host.await("reg dequeued", 20000, () -> !AoiRuntime.sendQueue.containsApp(Host.APP_ID)
				&& !AoiRuntime.receiveQueue.containsApp(Host.APP_ID));
		int sent = gateway.received().size();
		AoiSDK.getInstance().init(host.app, Host.APP_ID, null, false, 10001);
		host.await("cached onInit", 10000, () -> calls.size() == 2);
		assertEquals("init 0 " + token, calls.get(1));
		// Equal message counts show the second init never reached the gateway.
		assertEquals(sent, gateway.received().size());

		// J15: the helper's token, app id and properties, and its start through the rebind
		AoeHelperInternal helper = AoeHelperInternal.getInstance();
		assertEquals(DigestUtil.digest(token), helper.getToken(host.app));
		assertEquals(DigestUtil.digest(Host.APP_ID), helper.getAppid(host.app));
		helper.setProperty("k", "v");
		assertEquals(DigestUtil.digest("v"), helper.getProperty("k"));
		assertTrue(helper.isPropExists("k"));
		helper.startAOE(host.app);
		host.await("rebind onInit", 10000, () -> calls.size() >= 3);
		assertEquals("init 0 " + token, calls.get(2));
	}
}
