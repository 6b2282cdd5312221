/*
 * Checked exception for the AOI protocol that carries a StatusCode and uses its description as the
 * message.
 */
package com.synolor.gegw.aoi.exception;

import com.synolor.gegw.aoi.protocol.StatusCode;

/**
 * AOI 协议异常的基类, 带协议状态码
 */
public class AOIException extends Exception {
	protected StatusCode statusCode;

	public AOIException(StatusCode statusCode) {
		// A null status gives a null message.
		super(statusCode == null ? null : statusCode.getDesc());
		this.statusCode = statusCode;
	}

	/**
	 * With this constructor statusCode stays null.
	 */
	public AOIException(String message) {
		super(message);
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}
}
