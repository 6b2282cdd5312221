package com.cmcc.aoe.util;

import com.synolor.gegw.aoi.util.ByteUtil;
import com.synolor.gegw.aoi.util.DesCipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes (hex digests) and the reversible encoding of values kept in the SDK's stores.
 */
public final class DigestUtil {

    private static final byte[] STORE_KEY = "aoestore".getBytes(StandardCharsets.UTF_8);

    /** The MD5 of text, as lower-case hex. */
    public static String digest(String text) {
        try {
            return digest(text, "MD5");
        } catch (NoSuchAlgorithmException e) {
            // every Java platform has MD5
            throw new IllegalStateException(e);
        }
    }

    /** The digest of text's UTF-8 bytes with the named algorithm, as lower-case hex. */
    public static String digest(String text, String algorithm) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            sb.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }

    /**
     * DES (ECB) of text under the store key, as hex. The same text always gives the same result,
     * so stored forms can be compared.
     */
    public static String encrypt(String text) {
        return ByteUtil.bytesToHexstr(DesCipher.encrypt(text.getBytes(StandardCharsets.UTF_8), STORE_KEY));
    }

    /** The inverse of encrypt; throws when encoded is not its output. */
    public static String decrypt(String encoded) {
        return new String(DesCipher.decrypt(ByteUtil.hexstrTobytes(encoded), STORE_KEY), StandardCharsets.UTF_8);
    }
}
