/*
 * Runs the whole service under Host, with READ_PHONE_STATE granted and an IMSI and SIM operator
 * set, against GatewayStandIn and SignInStandIn. It checks that the key fetched at start is stored
 * under the IMSI and is then carried in a gateway REG.
 */
package com.cmcc.aoe.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;

import com.cmcc.aoe.Host;
import com.cmcc.aoe.RegistrationTest;
import com.cmcc.aoe.data.AoiPushSetting;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.REG;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;
import standin.SignInStandIn;

/** J14 from the service's start: the key fetched at start is sent in the next gateway REG. */
@RunWith(RobolectricTestRunner.class)
public class MobileKeyRegTest {
	private static final String IMSI = "460001234567890";

	GatewayStandIn gateway = new GatewayStandIn();
	SignInStandIn signIn = new SignInStandIn();

	@After
	public void tearDown() throws Exception {
		gateway.stop();
		signIn.stop();
	}

	/**
	 * Returns the mobile key of the first REG the gateway received that has one, or null when none
	 * has.
	 */
	String sentKey() {
		for (IAoiMessage msg : gateway.received()) {
			if (msg instanceof REG && ((REG) msg).getMobileKey() != null) {
				return ((REG) msg).getMobileKey();
			}
		}
		return null;
	}

	@Test
	public void storedKeyGoesOutInTheNextRegistration() throws Exception {
		Host host = new Host(RegistrationTest.App.class);
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setSimOperator("46000");
		gateway.start();
		signIn.start();
		host.start();
		// The fetch runs in the background; this waits up to 10 s for the stored key.
		host.await("stored key", 10000, () -> !AoiPushSetting.getMobileKey(host.app, IMSI).isEmpty());
		assertEquals(SignInStandIn.numberFor(IMSI), AoiPushSetting.getMobileKey(host.app, IMSI));
		host.await("registration", 20000, () -> gateway.tokenFor(Host.APP_ID) != null);
		// If registration finished before the key was stored, no REG carried it; in that case
		// gateway.drop() is called and the test waits up to 30 s for a REG with the key.
		if (sentKey() == null) {
			gateway.drop();
		}
		host.await("REG with the key", 30000, () -> sentKey() != null);
		assertEquals(SignInStandIn.numberFor(IMSI), sentKey());
	}
}
