/*
 * Response of type NRSP; getMsgId always returns null, so it carries no message id.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * NRSP
 */
public class AoigwNotiRSP extends AbstractAoigwRSP implements IAoiRSPMessage {

	public AoiMethod getType() {
		return AoiMethod.NRSP;
	}

	public String getMsgId() {
		return null;
	}
}
