/*
 * Runs one client through a chain of failures, each time comparing the gateway's message counts
 * before and after to prove exactly one new registration, DNS request or passkey request. The
 * gateway is told in advance how to answer the next REG. The network is dropped and restored
 * through Host so the client leaves its sleep and registers again. The last step empties the
 * runtime handler's listeners and waits for a registration with no other prompt.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.data.SocketState;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.synolor.gegw.aoi.protocol.AoiMethod;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.PASS;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.RSP;
import com.synolor.gegw.aoi.protocol.StatusCode;

import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager.DataMessageParams;

/** J7: the client registers again after BYE, REGRSP 406/195/201, a lost network and the watchdog's recover. */
public class RecoveryTest extends GatewayTest {

	@Test
	public void recovers() throws Exception {
		host.start();
		host.await("onInit", 20000, () -> calls.size() == 1);
		// Every later re-registration is expected to repeat this exact line, token included.
		String init = "init 0 " + gateway.tokenFor(Host.APP_ID);

		// BYE is answered and registration starts again
		long regs = count(m -> m instanceof REG);
		gateway.sendBye();
		host.await("registration after BYE", 15000, () -> calls.size() == 2);
		assertEquals(1, count(m -> m instanceof RSP && ((RSP) m).getFromMethod() == AoiMethod.BYE));
		assertEquals(regs + 1, count(m -> m instanceof REG));

		// network lost: state 3001 and the 10-minute sleep; back: REGRSP 406 wipes the settings and redoes DNS
		networkLost();
		AoiSDK.getInstance().sendEvent(64);
		host.await("onState", 2000, () -> calls.size() == 3);
		assertEquals("state 3001", calls.get(2));
		// A record for another app is saved first so the test can see the 406 answer remove it.
		AccountCache.getInstance(host.app).saveRecord(new AppRecord("999999999999", "other.app", "token"));
		// REGs with no ACCEPTED value are counted as DNS requests here; the 406 case must add
		// exactly one.
		long dns = count(m -> m instanceof REG && ((REG) m).getACCEPTED() == null);
		gateway.answerNextReg(StatusCode._406);
		host.networkChange(true);
		host.await("registration after 406", 20000, () -> calls.size() == 4);
		assertEquals(init, calls.get(3));
		assertEquals(dns + 1, count(m -> m instanceof REG && ((REG) m).getACCEPTED() == null));
		assertNull(AccountCache.getInstance(host.app).getRecord("999999999999"));

		// 195: a new passkey is fetched
		String passkey = AoiPushSetting.readAoiGwPasskey(host.app);
		long passes = count(m -> m instanceof PASS);
		gateway.answerNextReg(StatusCode._195);
		// The answer is armed before the network drops, so it applies to the REG sent when the
		// network returns.
		networkLost();
		host.networkChange(true);
		host.await("registration after 195", 15000, () -> calls.size() == 5);
		assertEquals(passes + 1, count(m -> m instanceof PASS));
		assertNotEquals(passkey, AoiPushSetting.readAoiGwPasskey(host.app));

		// 201: the uplink SMS
		shadowOf(host.app.getSystemService(TelephonyManager.class)).setNetworkOperator("46000");
		gateway.answerNextReg(StatusCode._201);
		networkLost();
		host.networkChange(true);
		host.await("uplink SMS", 10000, () -> shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams() != null);
		DataMessageParams sms = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		assertEquals("10650000", sms.getDestinationAddress());
		// The expected body is built from the stored LID and ends with an empty IMSI value.
		assertEquals("ZCAOI:LID=" + AoiPushSetting.readLidFace(host.app, AoeUtil.checkAoeConfig(host.app), null) + ";IMSI=", new String(sms.getData()));

		// the watchdog finds no state machine listening: recover restarts it, and it registers again
		regs = count(m -> m instanceof REG);
		// Emptying the listeners is the only trigger; the await relies on the client noticing this
		// by itself.
		AoiRuntime.aoiHandler.listeners.clear();
		host.await("registration after recover", 20000, () -> calls.size() == 6);
		assertEquals(init, calls.get(5));
		assertEquals(regs + 1, count(m -> m instanceof REG));
	}

	/** The network goes: the client closes its connection and sets the 10-minute sleep. */
	private void networkLost() throws Exception {
		host.networkChange(false);
		// Both the sleep alarm and the disconnected socket state are required, so the next step
		// starts from a closed connection.
		host.await("sleep", 5000, () -> host.alarm("com.synolor.aoe.nocard.sleep") != null
				&& AoiRuntime.aoiHandler.getStatus().getSocketState() == SocketState.AOE_SOCK_DISCONNECTED);
	}

	/**
	 * Counts everything the gateway received since it started, so callers compare differences
	 * rather than absolute numbers.
	 */
	private long count(Predicate<IAoiMessage> p) {
		return gateway.received().stream().filter(p).count();
	}
}
