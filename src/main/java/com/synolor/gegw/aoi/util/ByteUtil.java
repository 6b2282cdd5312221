/*
 * Converts bytes to and from uppercase hex text, two characters per byte. Also inflates gzip data
 * into a byte array and reports data that is not gzip as IllegalArgumentException.
 */
package com.synolor.gegw.aoi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * 字节工具: 十六进制串转换, gzip 解压
 */
public final class ByteUtil {
	private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	public static String bytesToHexstr(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift gives a negative byte's high nibble. For 0xA0 (-96), -96 >>
			// 4 is -6, and -6 & 0x0f is 10, which is 'A'.
			sb.append(hexDigits[(b >> 4) & 0x0f]).append(hexDigits[b & 0x0f]);
		}
		return sb.toString();
	}

	public static byte[] hexstrTobytes(String hex) {
		if (hex == null || hex.length() == 0) {
			return null;
		}
		// An odd-length string loses its last character: "ABC" gives the single byte 0xAB.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// A pair that is not hex makes parseInt throw NumberFormatException.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * @throws IllegalArgumentException when the data is not gzip
	 */
	public static byte[] unGZip(byte[] data) {
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Reads 1 KB at a time until read returns -1, so output of any size is collected.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
