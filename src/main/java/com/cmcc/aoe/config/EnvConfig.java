package com.cmcc.aoe.config;

/**
 * The environment whose DNS server the SDK asks first (ConnectionStateMachine's host and
 * port switches): 1 the default IP, 2 the host push.example, 3 the test host, 4 the LAN IP,
 * 5 the DNS host.
 */
public final class EnvConfig {
	public static final int mode = 2;
}
