/*
 * Checks strings for ASCII digit runs and for the compact timestamp shape.
 */
package com.synolor.gegw.aoi.util;

public final class DigitValidator {
	public static boolean isDigits(String value){
		if (value.matches("\\d+"))
			return true;
		return false;
	}
	
	/**
	 * Checks only the shape of 14 digits, a dot and 3 digits, not whether the date exists.
	 */
	public static boolean isTimestamp(String value){
		if (value != null && value.length() == 18
				&& value.charAt(14) == '.'
				&& isDigits(value.substring(0,14))
				&& isDigits(value.substring(15)))
			return true;
		return false;
	}
}
