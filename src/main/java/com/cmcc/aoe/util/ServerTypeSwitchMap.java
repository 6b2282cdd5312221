package com.cmcc.aoe.util;

/**
 * Maps ReportConstants.serverType (1-based, read at serverType - 1) to the case of
 * AoeUtil.sendSmsToGateway's SMS number switch.
 */
public final class ServerTypeSwitchMap {
	public static final int[] values = {1, 2, 3};
}
