/*
 * Returns the SHA-256 digest of a string through DigestUtil, or an empty string when digesting
 * throws.
 */
package com.cmcc.aoe.util;

/**
 *  The hash util.
 */
public final class HashUtil {

    public static String sha256(String secret) {
        String result = "";
        try {
            result = DigestUtil.digest(secret, "SHA-256");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
