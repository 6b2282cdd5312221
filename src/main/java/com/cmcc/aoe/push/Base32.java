/*
 * Decodes unpadded Base32 text into bytes and returns them as a UTF-8 string. A to Z count as
 * values 0 to 25 in either case, and 2 to 7 count as 26 to 31.
 */
package com.cmcc.aoe.push;

import java.io.UnsupportedEncodingException;

/**
 * Base32 解码
 */
public final class Base32 {

	public static String decodeBase32(String data)
			throws UnsupportedEncodingException {
		if (null == data) {
			return null;
		}
		byte[] result = base32ToBytes(data);
		return new String(result, "utf-8");
	}

	private static byte[] base32ToBytes(String base32) throws UnsupportedEncodingException {
		// Each character carries 5 bits, so 8 characters give 5 bytes. Leftover bits are dropped
		// by the integer division.
		int finalLength = base32.length() * 5 / 8;
		byte[] result = new byte[finalLength];
		int buffer = 0;
		int next = 0;
		int bitsLeft = 0;
		for (char c : base32.toCharArray()) {
			int value;
			if ('a' <= c && 'z' >= c) {
				value = c - 'a';
			} else if ('2' <= c && '7' >= c) {
				value = 26 + (c - '2');
			} else if ('A' <= c && 'Z' >= c) {
				value = c - 'A';
			} else {
				throw new UnsupportedEncodingException();
			}
			// Bits from earlier characters shift out of the int. Only the low bitsLeft bits still
			// matter.
			buffer <<= 5;
			buffer |= value;
			bitsLeft += 5;
			if (bitsLeft >= 8) {
				result[next++] = (byte) (buffer >>> (bitsLeft -= 8));
			}
		}
		// The fewer than 8 unused bits must all be zero. For example, "ME" gives 01100 00100,
		// which yields byte 0x61 and leaves 00, so it is accepted.
		if (0 != (buffer & ((1 << bitsLeft) - 1))) {
			throw new UnsupportedEncodingException();
		}

		return result;
	}

}
