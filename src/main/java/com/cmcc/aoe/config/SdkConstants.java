/*
 * Holds a platform label of "android" followed by the OS release, such as "android9", and five
 * codes that all equal 6503.
 */
package com.cmcc.aoe.config;

import android.os.Build;

public final class SdkConstants {
	
	public static final String  platform = ("android"+Build.VERSION.RELEASE);
	
	
	public static final Integer dnsCode=6503;

	
	public static final Integer passCode=6503;

	
	public static final Integer longCode=6503;

	
	public static final Integer senderCode=6503;

	
	public static final Integer unknownCode=6503;
	
}
