package com.cmcc.aoe.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Client message ids of delivered NOTIs, kept in the "aoe_msgid" preferences so a NOTI the
 * gateway sends again is not delivered twice, also after the service restarts.
 */
public final class MessageIdCache {

    private static MessageIdCache instance;

    private final SharedPreferences prefs;

    private MessageIdCache(Context context) {
        prefs = context.getSharedPreferences("aoe_msgid", Context.MODE_PRIVATE);
    }

    public static synchronized MessageIdCache getInstance(Context context) {
        if (instance == null) {
            instance = new MessageIdCache(context);
        }
        return instance;
    }

    /**
     * Returns the record of msgId, or null when it was not seen.
     */
    public MessageRecord get(String msgId) {
        String time = prefs.getString(msgId, null);
        return time == null ? null : new MessageRecord(msgId, time);
    }

    public void put(MessageRecord record) {
        prefs.edit().putString(record.msgId, record.time).commit();
    }

    /**
     * Forgets every id.
     */
    public void clear() {
        prefs.edit().clear().commit();
    }
}
