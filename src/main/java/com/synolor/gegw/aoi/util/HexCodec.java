/*
 * Converts between int values and 8-digit uppercase hexadecimal text.
 */
package com.synolor.gegw.aoi.util;

public final class HexCodec {
	private static final char[] hexDigits = {'0','1','2','3','4','5','6','7'
			,'8','9','A','B','C','D','E','F'};
	
	/**
	 * Fills from the last character backwards, one nibble per step, so 255 gives 000000FF.
	 */
	public static String formatHex(int value){
		int temp = value;
		char[] hex = new char[8];
		for (int i = 8;i > 0;i--,temp>>=4){
			hex[i-1] = hexDigits[temp&0xf];
		}
		return new String(hex);
	}
	
	/**
	 * Bytes below 0x40 keep their low nibble, others take their low three bits plus 9, so 'F'
	 * gives 15.
	 */
	public static int parseHex(String value){
		if (value.length() > 8)
			throw new IllegalArgumentException("MSEQ length is greater than 8");
		int temp = 0;
		for (byte b : value.getBytes()){
			temp <<= 4;
			if (b < 0x40)
				temp |= b & 0x0f;
			else{
				b &= 0x07;
				b += 9;
				temp |= b;
			}
		}
		return temp;
	}
}
