package com.cmcc.aoe.data;

import com.cmcc.aoe.storage.AoeRequest;
import com.synolor.gegw.aoi.protocol.IAoiMessage;

/**
 * message entry for queue
 */
public final class AoiMessageEntry {
	
	/**
	 * AOI message
	 */
	public IAoiMessage message;
	/**
	 * message id
	 */
	public String msgId;
	/**
	 * expiry time, epoch milliseconds as text
	 */
	public String expireTime;
	
	/**
	 * message payload
	 */
	public AoeRequest payload;

}
