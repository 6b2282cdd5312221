/*
 * Cannot be built from outside; one instance is made at class load and held alongside static text,
 * a timestamp format and a context slot.
 */
package com.cmcc.aoe.business;

import android.content.Context;

import java.text.SimpleDateFormat;

public final class ReportState {

	private ReportState() {

	}

	private static ReportState instance = new ReportState();

	private static String lastText = "";

	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	private static Context appContext = null;
	
}
