/*
 * Response of type PRSP; getMsgId always returns null, so it carries no message id.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * PRSP
 */
public class AoigwPostRSP extends AbstractAoigwRSP implements IAoiRSPMessage {

	public AoiMethod getType() {
		return AoiMethod.PRSP;
	}

	public String getMsgId() {
		return null;
	}
}
