package com.cmcc.aoe.config;

/**
 * The DNS server's port in each environment of EnvConfig.mode.
 */
public final class ServerPorts {
	public static final int DEFAULT_IP_PORT = 18000;
	public static final int HOST_PORT = 18001;
	public static final int TEST_HOST_PORT = 18004;
	public static final int LAN_IP_PORT = 18005;
	public static final int DNS_HOST_PORT = 18006;
}
