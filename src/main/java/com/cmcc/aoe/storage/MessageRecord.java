package com.cmcc.aoe.storage;

/**
 * A client message id seen in a NOTI, with the time it arrived.
 */
public final class MessageRecord {

    public final String msgId;

    /**
     * epoch milliseconds as text
     */
    public final String time;

    public MessageRecord(String msgId, String time) {
        this.msgId = msgId;
        this.time = time;
    }
}
