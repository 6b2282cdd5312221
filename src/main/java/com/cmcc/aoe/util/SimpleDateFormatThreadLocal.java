/*
 * Gives each thread its own SimpleDateFormat for one pattern, created on that thread's first
 * get().
 */
package com.cmcc.aoe.util;

import java.text.SimpleDateFormat;

/** Date format thread local. */
final class SimpleDateFormatThreadLocal extends ThreadLocal {
    final String format;

    SimpleDateFormatThreadLocal(String format) {
        this.format = format;
    }

    @Override
    protected final Object initialValue() {
        return new SimpleDateFormat(format);
    }
}
