package com.cmcc.aoe.storage;

/**
 * A row of MsgDao's aoi_msg table: a result or push kept for an app that had no bound messenger.
 */
public final class AoiMsg {

    /**
     * row id (_id)
     */
    public long id;

    public String appId;

    /**
     * callback type, e.g. "reg" or "notiResp"
     */
    public String type;

    public byte[] content;

    public String msgId;

    public String taskId;

    public String msgSeq;

    public String pushType;

    public String pushProperty;
}
