/*
 * Wraps DigestUtil encryption for stored column values. When encryption or decryption throws, each
 * method falls back to the value as given, so a value that could not be encrypted is stored, and
 * later read back, in plain form.
 */
package com.cmcc.aoe.storage;

import android.content.ContentValues;

import com.cmcc.aoe.util.DigestUtil;

public final class ValueCodec {
    public static void putEncoded(ContentValues cv, String key, String value) {
        try {
            String encValue = DigestUtil.encrypt(value);
            cv.put(key, encValue);
        } catch (Exception e) {
            cv.put(key, value);
        }
    }

    public static String decode(String encValue) {
        String value = encValue;
        try {
            value = DigestUtil.decrypt(encValue);
        } catch (Exception e) {
        }
        return value;
    }

    public static String encode(String value) {
        String encValue = value;
        try {
            encValue = DigestUtil.encrypt(value);
        } catch (Exception e) {
        }
        return encValue;
    }
}
