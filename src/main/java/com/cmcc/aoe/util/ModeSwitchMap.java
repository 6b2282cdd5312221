package com.cmcc.aoe.util;

/**
 * Maps EnvConfig.mode (1-based, read at mode - 1) to the case of ConnectionStateMachine's DNS host
 * and port switches; each mode selects its own case.
 */
public final class ModeSwitchMap {
	public static final int[] table = {1, 2, 3, 4, 5};
}
