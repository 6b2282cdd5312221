/*
 * AOIException for a malformed message, built from a StatusCode whose description becomes its
 * message.
 */
package com.synolor.gegw.aoi.exception;

import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * 协议格式错误
 */
public class AOIProtocolException extends AOIException {

	public AOIProtocolException(StatusCode statusCode) {
		super(statusCode);
	}
}
