package com.cmcc.aoe.config;

/**
 * The report code used when no step gives its own (the same value as SdkConstants' codes).
 */
public final class ReportCodes {
	public static final int defaultCode = 6503;
}
