package com.cmcc.aoe;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;

/** Fixture of the tests that run the app against the gateway stand-in; the app's callback records each call. */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTest {
	protected final List<String> calls = RegistrationTest.calls;
	protected final GatewayStandIn gateway = new GatewayStandIn();
	protected Host host;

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
}
