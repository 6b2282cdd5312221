/*
 * Response of type IRSP; getMsgId always returns null, so it carries no message id.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * IRSP
 */
public class AoigwInfoRSP extends AbstractAoigwRSP implements IAoiRSPMessage {

	public AoiMethod getType() {
		return AoiMethod.IRSP;
	}

	public String getMsgId() {
		return null;
	}
}
