/*
 * An AOI message that also carries a StatusCode, which callers can both read and set.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * 响应消息的接口
 */
public interface IAoiRSPMessage extends IAoiMessage {

	public StatusCode getStatusCode();

	public void setStatusCode(StatusCode statusCode);
}
