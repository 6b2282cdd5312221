package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;

import com.cmcc.aoe.storage.AoiMsg;
import com.cmcc.aoe.storage.MsgDao;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;

/** J3: a push for an app with no bound messenger is stored, the app woken and the message handed over. */
@RunWith(RobolectricTestRunner.class)
public class StoredDeliveryTest {
	final List<String> calls = RegistrationTest.calls;
	GatewayStandIn gateway = new GatewayStandIn();
	Host host;

	@Before
	public void setUp() throws Exception {
		calls.clear();
		gateway.start();
		host = new Host(RegistrationTest.App.class);
	}

	@After
	public void tearDown() throws Exception {
		gateway.stop();
	}

	@Test
	public void pushWithoutMessengerIsStoredThenReplayedOnWakeUp() throws Exception {
		host.start();
		host.await("onInit", 20000, () -> calls.size() == 1);
		AoeService.sessionMap.clear();

		assertEquals(1, gateway.push(Host.APP_ID, "kept for later", 0, null, true, "s1"));
		MsgDao dao = MsgDao.getInstance(host.app);
		long end = System.currentTimeMillis() + 5000;
		while (dao.queryByAppId(Host.APP_ID).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		List<AoiMsg> stored = dao.queryByAppId(Host.APP_ID);
		assertEquals(1, stored.size());
		assertEquals("notiResp", stored.get(0).type);
		assertEquals("kept for later", new String(stored.get(0).content, "UTF-8"));
		assertEquals(1, calls.size());

		String notify = "notify 200 kept for later";
		host.await("replay", 5000, () -> calls.contains(notify));
		host.pump();
		assertEquals("init 0 " + gateway.tokenFor(Host.APP_ID), calls.get(1));
		assertEquals(calls.indexOf(notify), calls.lastIndexOf(notify));
		assertEquals(0, dao.queryByAppId(Host.APP_ID).size());
	}
}
