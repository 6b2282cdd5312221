package com.cmcc.aoe;

import static org.junit.Assert.assertEquals;

import com.cmcc.aoe.config.ServerPorts;
import com.cmcc.aoe.data.AoiRuntime;
import com.cmcc.aoe.sdk.AoiSDK;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: a post made before the gateway's address is known fails at once: onPostData(0, the posted bytes). */
@RunWith(RobolectricTestRunner.class)
public class PostWithoutGatewayTest {
	final List<String> calls = RegistrationTest.calls;

	@Test
	public void postWithoutGatewayInfoFails() throws Exception {
		calls.clear();
		Host host = new Host(RegistrationTest.App.class);
		// the DNS port is held by a socket that never answers
		try (ServerSocket silent = new ServerSocket(ServerPorts.HOST_PORT, 50, InetAddress.getLoopbackAddress())) {
			host.start();
			int queued = AoiRuntime.sendQueue.size();
			AoiSDK.getInstance().postData("early".getBytes("UTF-8"));
			host.await("POSTFAILD", 2000, () -> calls.size() == 1);
			assertEquals("post 0 early", calls.get(0));
			assertEquals(queued, AoiRuntime.sendQueue.size());
		}
	}
}
