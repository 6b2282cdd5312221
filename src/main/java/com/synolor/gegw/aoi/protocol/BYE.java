/*
 * Builds the unregister message as a start line plus MSEQ; it refuses a zero sequence.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIProtocolException;

/**
 * Description: BYE指令<br>
 *
 */
public class BYE extends AbstractAoiMessage {
	private AoiMethod messageType = AoiMethod.BYE;

	public AoiMethod getType() {
		return messageType;
	}

	public byte[] toBytes() throws AOIProtocolException {
		final StringBuilder stringBuilder = headerString();
		// The check sits in toBytes because validate is empty, and it uses a 402 code rather than
		// the 401 used elsewhere.
		if (getMSEQ() == 0) {
			throw new AOIProtocolException(StatusCode._402);
		}
		appendKeyValue(stringBuilder, "MSEQ", getHexMseq());
		stringBuilder.append("\r\n");
		return stringBuilder.toString().getBytes();
	}

	public void validate() {
	}

}
