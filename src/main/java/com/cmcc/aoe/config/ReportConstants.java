/*
 * Holds the report code, taken from ReportCodes.defaultCode, and a fixed server type of 1.
 */
package com.cmcc.aoe.config;

public final class ReportConstants  {
	public static final int reportCode=ReportCodes.defaultCode;
	public static final int serverType=1;
}
