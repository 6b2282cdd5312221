/*
 * Empties the service's session map after registering, so the next push finds no messenger, then
 * polls the store until the push is saved as a notiResp. The client must then call onInit again,
 * replay the message once and delete it.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;

import com.cmcc.aoe.storage.AoiMsg;
import com.cmcc.aoe.storage.MsgDao;

import java.util.List;

import org.junit.Test;

/** J3: a push for an app with no bound messenger is stored, the app woken and the message handed over. */
public class StoredDeliveryTest extends GatewayTest {

	@Test
	public void pushWithoutMessengerIsStoredThenReplayedOnWakeUp() throws Exception {
		host.start();
		host.await("onInit", 20000, () -> calls.size() == 1);
		AoeService.sessionMap.clear();

		assertEquals(1, gateway.push(Host.APP_ID, "kept for later", 0, null, true, "s1"));
		MsgDao dao = MsgDao.getInstance(host.app);
		long end = System.currentTimeMillis() + 5000;
		// Plain polling rather than host.await, so no pump runs and the stored message isn't
		// replayed before it is inspected.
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
