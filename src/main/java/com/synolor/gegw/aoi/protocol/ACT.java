/*
 * Builds the heartbeat message, which holds only the start line and an MSEQ header; it is never
 * validated, so any sequence value is written.
 */
package com.synolor.gegw.aoi.protocol;

/**
 * Description: ACT指令，维持心跳<br>
 *
 */
public class ACT extends AbstractAoiMessage {
	private AoiMethod messageType = AoiMethod.ACT;

	public ACT() {
		super();
	}

	public ACT(int mseq) {
		super();
		setMSEQ(mseq);
	}

	public AoiMethod getType() {
		return messageType;
	}

	/**
	 * Writes the MSEQ header, then a blank CRLF line.
	 */
	public byte[] toBytes() {
		StringBuilder stringBuilder = headerString();
		appendKeyValue(stringBuilder, "MSEQ", getHexMseq());
		stringBuilder.append("\r\n");
		return stringBuilder.toString().getBytes();
	}

	public void validate() {
	}

}
