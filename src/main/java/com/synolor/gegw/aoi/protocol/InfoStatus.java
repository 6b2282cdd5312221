package com.synolor.gegw.aoi.protocol;

/**
 * Maps client states to two-character codes; toString returns the code itself, and fromString
 * reverses it.
 */
public enum InfoStatus {
	Online("01"), Offline("00"), Install("10"), Uninstall("11");

	String code;

	private InfoStatus(String code) {
		this.code = code;
	}

	public final String toString() {
		return code;
	}

	/**
	 * Any unrecognised or null input falls through to Uninstall.
	 */
	public static InfoStatus fromString(String value) {
		if ("01".equals(value)) {
			return Online;
		} else if ("00".equals(value)) {
			return Offline;
		} else if ("10".equals(value)) {
			return Install;
		} else {
			return Uninstall;
		}
	}
}
