package com.synolor.gegw.aoi.util;

import com.synolor.gegw.aoi.protocol.AoiMethod;

public final class AoiMethodSwitchMap {
	// Maps AoiMethod ordinals to switch case numbers
	public static final int[] SWITCH_MAP_AOI_METHOD = new int[AoiMethod.values().length];

	static {
		try {
			SWITCH_MAP_AOI_METHOD[AoiMethod.REG.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
	}
}
