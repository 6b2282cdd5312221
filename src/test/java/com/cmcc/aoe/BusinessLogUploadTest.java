/*
 * Against the test gateway, this test registers the app and writes one business report through the
 * report broadcast. It then sends the "report" key and waits until a LOG reaches the gateway and
 * the local report logs are empty. The uploaded line carries the token the gateway issued.
 */
package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cmcc.aoe.business.ReportLogFile;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;

import org.junit.Test;

/** J9: business reports go out as a LOG on the long connection, and LOGRSP 200 clears them. */
public class BusinessLogUploadTest extends GatewayTest {

	/**
	 * Content of the first LOG the gateway has received, or null while none has arrived.
	 */
	String log() {
		for (IAoiMessage msg : gateway.received()) {
			if (msg instanceof LOG) {
				return new String(((LOG) msg).getContent());
			}
		}
		return null;
	}

	@Test
	public void reportKeySendsTheLogsAndTheAnswerClearsThem() throws Exception {
		host.start();
		host.await("onInit", 20000, () -> !calls.isEmpty());
		// Starts from empty report logs, so the LOG checked below begins with this test's entry.
		ReportLogFile.clearLogs();
		host.app.sendBroadcast(new Intent("com.cmcc.aoe.business.report").putExtra("key", "03")
				.putExtra("appId", Host.APP_ID).putExtra("value", "v1"));
		host.pump();
		assertTrue(ReportLogFile.readAllLogs().contains("03|"));
		host.app.sendBroadcast(new Intent("com.cmcc.aoe.business.report").putExtra("key", "report"));
		// Both must hold: the LOG has arrived and its answer has cleared the local logs.
		host.await("LOG", 10000, () -> log() != null && ReportLogFile.readAllLogs().isEmpty());
		assertTrue(log(), log().startsWith(Host.APP_ID + "," + gateway.tokenFor(Host.APP_ID) + ",03|"));
		assertEquals("", ReportLogFile.readAllLogs());
	}
}
