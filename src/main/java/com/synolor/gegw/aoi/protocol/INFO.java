/*
 * Builds the status report from a client, which needs SRC, DST, a nonzero MSEQ and a STATUS. The
 * client source must not be an APPID address. setValue fills the fields from headers, and toBytes
 * writes them back after validate passes.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

/**
 * Description: 汇报终端当前状态<br>
 *
 */
public class INFO extends AbstractAoiMessage implements IAoigwMessage {
	private AoiMethod messageType = AoiMethod.INFO;
	ClientNumber src;
	ClientNumber dst;
	InfoStatus status = null;

	public AoiMethod getType() {
		return messageType;
	}

	/**
	 * SRC is written before DST here, the reverse of the order in ACK.
	 */
	public byte[] toBytes() throws AOIProtocolException {
		validate();
		StringBuilder stringBuilder = headerString();
		appendKeyValue(stringBuilder, "SRC", src.toString());
		appendKeyValue(stringBuilder, "DST", dst.toString());
		appendKeyValue(stringBuilder, "MSEQ", getHexMseq());
		appendKeyValue(stringBuilder, "STATUS", status.toString());
		stringBuilder.append("\r\n");
		return stringBuilder.toString().getBytes();
	}

	public void validate() throws AOIProtocolException {
		if (dst == null || src == null || getMSEQ() == 0 || status == null) {
			throw new AOIProtocolException(StatusCode._401);
		}
		// A source address typed APPID is refused even when every field is present.
		if (src.getType() == ClientNumber.ClientNumberType.APPID) {
			throw new AOIProtocolException(StatusCode._401);
		}
	}

	public void setValue(Map fields) throws AOIMessageException,
			AOIProtocolException {
		super.setValue(fields);
		String value;
		if ((value = (String) fields.get("DST")) != null) {
			dst = ClientNumber.parseClientNumber(value);
		}
		if ((value = (String) fields.get("SRC")) != null) {
			src = ClientNumber.parseClientNumber(value);
		}
		if ((value = (String) fields.get("STATUS")) != null) {
			// Any STATUS text other than 01, 00 or 10 becomes Uninstall rather than an error.
			status = InfoStatus.fromString(value);
		}
	}

	public ClientNumber getSrc() {
		return src;
	}

	public void setSrc(ClientNumber src) {
		this.src = src;
	}

	public ClientNumber getDst() {
		return dst;
	}

	public void setDst(ClientNumber dst) {
		this.dst = dst;
	}

	public InfoStatus getStatus() {
		return status;
	}

	public void setStatus(InfoStatus status) {
		this.status = status;
	}

	/**
	 * This message type carries no message id, so it always returns null.
	 */
	public String getMsgId() {
		return null;
	}

}
