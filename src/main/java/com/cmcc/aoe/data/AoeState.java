package com.cmcc.aoe.data;

/**
 * The service's state in StatusManager: service run, network, then the DNS, passkey and gateway
 * registration steps, up to the open data connection. IncomingHandler turns it into the code that
 * the state query answers.
 */
public enum AoeState {
	AOE_SERVICE_RUNNED,
	AOE_SERVICE_NOT_RUNNED,

	NETWORK_AVAILABLE,
	NETWORK_NOT_AVAILABLE,

	AOI_DNS_REGING,
	AOI_DNS_REG_SUCC,
	AOI_DNS_REG_FAILED,
	AOI_DNS_REG_TIMEOUT,

	AOI_PASSKEY_GETTING,
	AOI_PASSKEY_GET_SUCC,
	AOI_PASSKEY_GET_FAILED,
	AOI_PASSKEY_GET_TIMEOUT,

	AOI_GW_REGING,
	AOI_GW_DATA_CONNECTION_OPEN,
	AOI_GW_REG_TIMEOUT,

	AOI_SMS_AUTH_FAILED,
	AOI_SMS_REG_TIMEOUT,
	AOI_SMS_WAKEUP;
}
