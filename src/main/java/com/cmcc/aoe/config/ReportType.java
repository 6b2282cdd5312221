/*
 * Numbers four report kinds from 1 to 4; fromCode maps each number back to its constant and
 * returns null for any other value.
 */
package com.cmcc.aoe.config;

public enum ReportType {
	
	DNS(1),
	PASS(2),
	LONG(3),
	SENDER(4),
	;

	
	public final int code;
	
	private ReportType (final int code){
		this.code = code;
	}

	public static ReportType fromCode (final int code) {
		switch (code) {
			case 1: {
				return ReportType.DNS;
			}
			case 2: {
				return ReportType.PASS;
			}
			case 3: {
				return ReportType.LONG;
			}
			case 4: {
				return ReportType.SENDER;
			}
			default: {
				return null;
			}
		}
	}
}
