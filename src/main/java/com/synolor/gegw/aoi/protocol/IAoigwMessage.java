/*
 * Adds addressing and message-id access for routed messages.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * Description: 消息类的接口<br>
 *
 */
public interface IAoigwMessage extends IAoiMessage {

	public ClientNumber getDst();

	public ClientNumber getSrc();

	public String getMsgId();
}
