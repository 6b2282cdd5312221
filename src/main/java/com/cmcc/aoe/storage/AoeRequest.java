package com.cmcc.aoe.storage;

/**
 * A request on its way to the gateway: built by the service, the receivers and the processors,
 * carried in AoiMessageEntry.payload through the send and receive queues, and tracked by
 * ActionTracker while its step is pending.
 */
public final class AoeRequest {

    /**
     * app id the request is made for
     */
    public String appId;

    /**
     * request type: "reg", "uninstallApp", "post", "pushOn", "pushOff", "log", or a gateway step
     * ("dnsreg", "passkeyreg", "heart")
     */
    public String type;

    /**
     * message sequence as decimal text; becomes the MSEQ of the message and the entry's msgId
     */
    public String seq;

    /**
     * body of a post or log request
     */
    public byte[] content;

    /**
     * deadline in epoch milliseconds as text (AoeUtil.getExpireTime)
     */
    public String expireTime;

    /**
     * package of the requesting app
     */
    public String packageName;

    @Override
    public String toString() {
        return "AoeRequest [appId=" + appId + ", type=" + type + ", seq=" + seq + ", expireTime="
                + expireTime + ", packageName=" + packageName + "]";
    }
}
