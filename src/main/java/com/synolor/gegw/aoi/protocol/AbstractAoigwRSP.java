/*
 * Base for response messages whose start line carries a status code. It can be built from a plain
 * RSP, which copies MSEQ and status. It is filled by setValue, serialised with DST, SRC and MSEQ
 * headers, and can be mapped back to an RSP naming the request method it answers.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

/**
 * Description: 响应消息的抽象类<br>
 *
 */
public abstract class AbstractAoigwRSP extends AbstractAoiMessage implements
		IAoigwMessage {
	protected ClientNumber src;
	protected ClientNumber dst;
	/**
	 * Must be set before toBytes, because headerString reads its value and description.
	 */
	protected StatusCode statusCode;

	public AbstractAoigwRSP() {
		super();
	}

	public AbstractAoigwRSP(RSP rsp) {
		super();
		setMSEQ(rsp.getMSEQ());
		statusCode = rsp.getStatusCode();
	}

	/**
	 * Reads and writes the shared version field, so these are aliases for getVersion and
	 * setVersion.
	 */
	public String getPushVersion() {
		return this.version;
	}

	public void setPushVersion(String pushVersion) {
		this.version = pushVersion;
	}

	public void setDst(ClientNumber dst) {
		this.dst = dst;
	}

	public ClientNumber getDst() {
		return this.dst;
	}

	public ClientNumber getSrc() {
		return src;
	}

	public void setSrc(ClientNumber src) {
		this.src = src;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Unlike the base class, this does not call super. A missing MSEQ is tolerated here and is
	 * caught later only by validate when the message is written.
	 */
	public void setValue(Map fields) throws AOIProtocolException {
		String value;
		if ((value = (String) fields.get("MSEQ")) != null) {
			setMSEQ(value);
		}
		if ((value = (String) fields.get("DST")) != null) {
			dst = ClientNumber.parseClientNumber(value);
		}
		if ((value = (String) fields.get("SRC")) != null) {
			src = ClientNumber.parseClientNumber(value);
		}
	}

	public byte[] toBytes() throws AOIProtocolException {
		validate();
		StringBuilder stringBuilder = headerString();
		appendKeyValue(stringBuilder, "DST", dst.toString());
		appendKeyValue(stringBuilder, "SRC", src.toString());
		appendKeyValue(stringBuilder, "MSEQ", getHexMseq());
		stringBuilder.append("\r\n");
		return stringBuilder.toString().getBytes();
	}

	public void validate() throws AOIProtocolException {
		// Rejects when src, dst or MSEQ is missing; toBytes writes all three.
		if (src == null || dst == null || getMSEQ() == 0) {
			throw new AOIProtocolException(StatusCode._401);
		}
	}

	/**
	 * Extends the plain header to "<METHOD> <version> <code> <desc>\r\n".
	 */
	protected StringBuilder headerString() {
		return new StringBuilder(20).append(getType().toString()).append(" ")
				.append(getPushVersion()).append(" ")
				.append(statusCode.value()).append(" ")
				.append(statusCode.getDesc()).append("\r\n");
	}

	/**
	 * Response types map back to their requests (IRSP to INFO, PRSP to POST, NRSP to NOTI); any
	 * other type is passed through as itself.
	 */
	public RSP toResponse() {
		RSP rspMessage = new RSP();
		if (this.getType() == AoiMethod.IRSP) {
			rspMessage.setFromMethod(AoiMethod.INFO);
		} else if (this.getType() == AoiMethod.PRSP) {
			rspMessage.setFromMethod(AoiMethod.POST);
		} else if (this.getType() == AoiMethod.NRSP) {
			rspMessage.setFromMethod(AoiMethod.NOTI);
		} else {
			rspMessage.setFromMethod(this.getType());
		}
		rspMessage.setStatusCode(statusCode);
		rspMessage.setMSEQ(getMSEQ());
		return rspMessage;
	}
}
