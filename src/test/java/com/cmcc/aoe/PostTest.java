package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cmcc.aoe.config.ServerPorts;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.sdk.AoiSDK;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.POST;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** J4: posts reach the gateway and come back in onPostData; no network or a full queue answer nothing. */
public class PostTest extends GatewayTest {
	void post(String text, int callsAfter, long millis) throws Exception {
		AoiSDK.getInstance().postData(text.getBytes("UTF-8"));
		host.await(text, millis, () -> calls.size() == callsAfter);
	}

	@Test
	public void postsAnswerFromGatewayOrFailWithoutIt() throws Exception {
		host.start();
		host.await("onInit", 20000, () -> calls.size() == 1);
		calls.clear();

		AoiSDK.getInstance().postData("first".getBytes("UTF-8"));
		host.pump();
		// with no network the post is answered with nothing and never queued
		host.network(false);
		AoiSDK.getInstance().postData("offline".getBytes("UTF-8"));
		host.pump();
		host.network(true);
		post("second", 2, 5000);
		assertEquals("[post 200 first, post 200 second]", calls.toString());
		List<String> bodies = new ArrayList<String>();
		for (IAoiMessage m : gateway.received()) {
			if (m instanceof POST) {
				bodies.add(new String(((POST) m).getContent(), "UTF-8"));
			}
		}
		assertEquals("[first, second]", bodies.toString());

		// the gateway goes silent: its DNS port is held by a socket that never answers
		gateway.stop();
		try (ServerSocket silent = new ServerSocket(ServerPorts.HOST_PORT, 50, InetAddress.getLoopbackAddress())) {
			AoiSDK.getInstance().postData("late".getBytes("UTF-8"));
			while (!AoiRuntime.sendQueue.isFull()) {
				AoiSDK.getInstance().postData("filler".getBytes("UTF-8"));
				host.pump();
			}
			AoiSDK.getInstance().postData("too many".getBytes("UTF-8"));
			host.await("time-outs", 40000, () -> AoiRuntime.sendQueue.size() == 0);
			host.pump();
			assertTrue(calls.contains("post 0 late"));
			assertFalse(calls.contains("post 0 too many"));
			assertFalse(calls.toString().contains("init"));
		}
	}
}
