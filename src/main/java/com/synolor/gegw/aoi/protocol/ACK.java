/*
 * Models the ACK reply that carries addressing, a result code and an optional message id. setValue
 * fills it from parsed header fields, starting with the required MSEQ check in the base class.
 * toBytes turns it back into header text. clone copies the field values into a fresh instance.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

/**
 * 应答消息
 *
 */
public class ACK extends AbstractAoiMessage implements IAoigwMessage {
	/**
	 * Fixed per class; getType returns it, and headerString puts it first on the start line.
	 */
	private AoiMethod messageType = AoiMethod.ACK;
	private ClientNumber dst;
	private ClientNumber src;
	/**
	 * Stays null unless set, so the MSGID header is then left out of toBytes.
	 */
	private String msgId;

	/**
	 * 应答结果
	 */
	private int result;
	/**
	 * Only written as a header value here; no body bytes are added after the blank line.
	 */
	private int contentLength;

	public AoiMethod getType() {
		return messageType;
	}

	/**
	 * Output is the start line, then DST, SRC, MSEQ and RESULT, then MSGID only when set, then
	 * Content-Length, then an empty CRLF line that ends the header block.
	 */
	public byte[] toBytes() throws AOIProtocolException {
		validate();
		final StringBuilder stringBuilder = headerString();
		appendKeyValue(stringBuilder, "DST", dst.toString());
		appendKeyValue(stringBuilder, "SRC", src.toString());
		appendKeyValue(stringBuilder, "MSEQ", getHexMseq());
		appendKeyValue(stringBuilder, "RESULT", result);
		if (msgId != null) {
			appendKeyValue(stringBuilder, "MSGID", msgId);
		}
		appendKeyValue(stringBuilder, "Content-Length", contentLength);
		stringBuilder.append("\r\n");
		return stringBuilder.toString().getBytes();
	}

	/**
	 * Only addresses are required, so an MSEQ of 0 still passes here.
	 */
	public void validate() throws AOIProtocolException {
		if (dst == null || src == null) {
			throw new AOIProtocolException(StatusCode._401);
		}
	}

	public void setValue(Map fields) throws AOIMessageException,
			AOIProtocolException {
		// Runs first so a missing or non-hex MSEQ throws before any other field is read.
		super.setValue(fields);
		String value;
		if ((value = (String) fields.get("DST")) != null) {
			dst = ClientNumber.parseClientNumber(value);
		}
		if ((value = (String) fields.get("SRC")) != null) {
			src = ClientNumber.parseClientNumber(value);
		}
		if ((value = (String) fields.get("RESULT")) != null) {
			// A non-numeric RESULT or Content-Length throws NumberFormatException rather than a
			// protocol exception.
			result = Integer.parseInt(value);
		}
		if ((value = (String) fields.get("MSGID")) != null) {
			msgId = value;
		}
		if ((value = (String) fields.get("Content-Length")) != null) {
			contentLength = Integer.parseInt(value);
		}
	}

	public ClientNumber getDst() {
		return dst;
	}

	public void setDst(ClientNumber dst) {
		this.dst = dst;
	}

	public ClientNumber getSrc() {
		return src;
	}

	public void setSrc(ClientNumber src) {
		this.src = src;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * The new instance holds the same ClientNumber objects as this one, not copies, and keeps the
	 * default version string.
	 */
	public ACK clone(){
		ACK other = new ACK();
		other.setContentLength(this.getContentLength());
		other.setDst(this.getDst());
		other.setSrc(this.getSrc());		
		other.setMSEQ(this.getMSEQ());
		other.setMsgId(this.getMsgId());
		other.setResult(this.getResult());
		return other;
	}

}
