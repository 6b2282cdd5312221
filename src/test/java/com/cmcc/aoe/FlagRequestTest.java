/*
 * Drives the service through the extras another package would send (flag, appId, packageName) and
 * checks the result on the gateway. A packageAdd for an unknown id gets that id a token while
 * pushes for the host app still arrive. A packageRemove for the host's own id ends in onUnregister
 * and a last REG whose ACCEPTED reads minus the id.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.REG;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J18: another app's start of the exported AoeService registers or removes an app id on the gateway. */
public class FlagRequestTest extends GatewayTest {
	static final String OTHER_ID = "345678901234";

	void flag(String flag, String appId) {
		host.app.startService(new Intent(host.app, AoeService.class).putExtra("flag", flag)
				.putExtra("appId", appId).putExtra("packageName", "org.example.other"));
		// Without this pump the started intent stays queued, because Host runs started services
		// only while pumping.
		host.pump();
	}

	List<String> accepted() {
		List<String> ids = new ArrayList<String>();
		for (IAoiMessage m : gateway.received()) {
			if (m instanceof REG) {
				ids.add(((REG) m).getACCEPTED());
			}
		}
		return ids;
	}

	@Test
	public void unknownAppIdIsRegisteredAndOwnIdRemoved() throws Exception {
		host.start();
		host.await("onInit", 20000, () -> calls.size() == 1);
		calls.clear();

		flag("packageAdd", OTHER_ID);
		host.await("REG +" + OTHER_ID, 5000, () -> gateway.tokenFor(OTHER_ID) != null);
		assertEquals(1, gateway.push(Host.APP_ID, "still up", 0, null, false, "f1"));
		host.await("push", 5000, () -> calls.contains("notify 200 still up"));

		flag("packageRemove", Host.APP_ID);
		host.await("onUnregister " + calls, 5000, () -> calls.contains("unreg 0"));
		assertEquals("-" + Host.APP_ID, accepted().get(accepted().size() - 1));
	}
}
