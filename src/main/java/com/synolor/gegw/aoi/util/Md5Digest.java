/*
 * Returns the 16-byte MD5 hash, or null after printing the stack trace if MD5 is unavailable.
 */
package com.synolor.gegw.aoi.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Digest {
	public static byte[] digest(byte[] ori){
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(ori);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
}
