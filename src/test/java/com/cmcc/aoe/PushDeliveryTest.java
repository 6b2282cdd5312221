/*
 * Registers two app ids from one app's meta-data, then pushes through the gateway and checks both
 * the callback log and the status codes the client answered with. A repeated message id is
 * answered but not delivered again, and a Base32 PushProperty on type 2 shows one notification. An
 * undecodable property delivers without showing anything. Once the main id is blanked, the
 * secondary id is answered 191 and delivered nowhere.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.RSP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base32;
import org.junit.Test;

/** J2: NOTIs from the gateway reach onNotifyData once each and are answered. */
public class PushDeliveryTest extends GatewayTest {
	static final String SECOND_ID = "210987654321";

	/** Status codes of the NOTIRSPs the gateway got. */
	List<Integer> notiAnswers() {
		List<Integer> codes = new ArrayList<Integer>();
		for (IAoiMessage m : gateway.received()) {
			// Filters RSPs by the index of the method they answer, so responses to other methods
			// are not counted.
			if (m instanceof RSP && ((RSP) m).getFromMethod().getI() == 4) {
				codes.add(((RSP) m).getStatusCode().value());
			}
		}
		return codes;
	}

	void push(String appId, String text, int type, String property, boolean gzip, String msgId, int answers)
			throws Exception {
		assertEquals(1, gateway.push(appId, text, type, property, gzip, msgId));
		// The answer count is cumulative over the test, so each call passes the total expected
		// after this push. The closing pump lets any callback still queued on the main looper
		// reach the log.
		host.await("NOTIRSP", 5000, () -> notiAnswers().size() == answers);
		host.pump();
	}

	@Test
	public void pushesAreUnzippedMappedDeliveredOnceAndShown() throws Exception {
		Bundle meta = shadowOf(host.app.getPackageManager())
				.getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData;
		meta.putString("appid_with_aoe_second", "aoe(" + SECOND_ID + ")");
		host.start();
		// Two onInit calls are awaited because the second meta-data key registers a second app id.
		host.await("onInit", 20000, () -> calls.size() == 2);
		calls.clear();

		push(Host.APP_ID, "zipped hello", 0, null, true, "m1", 1);
		assertEquals("[notify 200 zipped hello]", calls.toString());
		// Same message id m1 again: the answer count rises to 2 but the log keeps one entry.
		push(Host.APP_ID, "zipped hello", 0, null, true, "m1", 2);
		assertEquals(1, calls.size());

		String json = "{\"title\":\"T\",\"text\":\"body\",\"logo\":\"\",\"isRing\":false,\"isVibrate\":false,\"taskId\":\"t1\"}";
		// Padding is stripped before sending, so the client has to accept unpadded Base32 for the
		// title to appear.
		String property = new Base32().encodeAsString(json.getBytes(StandardCharsets.UTF_8)).replace("=", "");
		push(SECOND_ID, "to second", 2, property, false, "m2", 3);
		assertEquals("notify 200 to second", calls.get(1));
		List<Notification> shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("T", shadowOf(shown.get(0)).getContentTitle());
		assertEquals(R.drawable.aoe_icon, shown.get(0).icon);

		// a PushProperty that is not Base32: delivered, nothing shown
		push(Host.APP_ID, "plain", 2, "not base32!", false, "m4", 4);
		assertEquals("notify 200 plain", calls.get(2));
		assertEquals(1, shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().size());

		// the secondary id now belongs to an app whose own id is blank: answered 191
		meta.putString("appid_with_aoe", "aoe()");
		push(SECOND_ID, "nowhere", 0, null, false, "m3", 5);
		assertEquals(3, calls.size());
		assertEquals("[200, 200, 200, 200, 191]", notiAnswers().toString());
	}
}
