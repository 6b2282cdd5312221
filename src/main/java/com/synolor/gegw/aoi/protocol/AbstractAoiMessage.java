/*
 * Supplies the header text layout and MSEQ handling shared by the message classes. Subclasses give
 * getType and usually override toBytes, building on headerString and appendKeyValue. setValue is
 * the parsing entry point, and every override shown calls it first.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.util.HexCodec;

import java.util.Map;

/**
 * Description:消息抽象类，所有的消息从此类扩展而来 <br>
 *
 */
public abstract class AbstractAoiMessage implements IAoiMessage {
	/**
	 * 默认版本
	 */
	public static final String DEFAULT_VERSION = "AOP/2.0";

	/**
	 * Public and mutable, so AbstractAoigwRSP reads and writes it directly through its
	 * push-version accessors.
	 */
	public String version = DEFAULT_VERSION;

	/**8位16进制的请求数字*/
	private int MSEQ = 0;

	public AbstractAoiMessage() {
	}

	public int getMSEQ() {
		return this.MSEQ;
	}

	public void setMSEQ(int MSEQ) {
		this.MSEQ = MSEQ;
	}

	/**
	 * Parses through HexCodec; getHexMseq formats the value back with the same codec.
	 */
	public void setMSEQ(String MSEQ) {
		this.MSEQ = HexCodec.parseHex(MSEQ);
	}

	public String getHexMseq() {
		return HexCodec.formatHex(MSEQ);
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Produces "<METHOD> <version>\r\n", for example "ACT AOP/2.0\r\n" with the default version.
	 */
	protected StringBuilder headerString() {
		return new StringBuilder(20).append(getType().toString()).append(" ")
				.append(getVersion()).append("\r\n");
	}

	protected void appendKeyValue(StringBuilder sb, String key,
			String stringValue) {
		sb.append(key).append(": ").append(stringValue).append("\r\n");
	}

	protected void appendKeyValue(StringBuilder sb, String key, int intValue) {
		sb.append(key).append(": ").append(intValue).append("\r\n");
	}

	/**
	 * The default form is the start line alone, written only after validate passes.
	 */
	public byte[] toBytes() throws AOIProtocolException {
		validate();
		return headerString().toString().getBytes();
	}

	public void setValue(Map fields) throws AOIMessageException,
			AOIProtocolException {
		// MSEQ: xxxxx
		String value;
		// MSEQ must be present and hold at most 8 characters, each 0-9, A-F or a-f. For example,
		// "0000001A" is accepted, while "12345678Z" (nine characters) or "00G1" throws a 401
		// error.
		if ((value = (String) fields.get("MSEQ")) != null) {
			if (value.length() <= 8) {
				boolean isHex = true;
				for (byte c : value.getBytes()) {
					if (!((c >= '0' && c <= '9')
							|| (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
						isHex = false;
						break;
					}
				}
				if (isHex) {
					setMSEQ(value);
					return;
				}
			}
			throw new AOIMessageException(this, StatusCode._401);
		} else {
			throw new AOIMessageException(this, StatusCode._401);
		}
	}

	/**
	 * The RSP carries this message's method as its origin and reuses the same MSEQ, so the peer
	 * can match the reply to the request.
	 */
	public RSP toResponse() {
		RSP rspMessage = new RSP();
		rspMessage.setFromMethod(this.getType());
		rspMessage.setMSEQ(getMSEQ());
		return rspMessage;
	}

	public String toBytesString() throws AOIProtocolException {
		return new String(toBytes());
	}

	/**
	 * YES matches in any case, but NO must be upper case; "no" throws a 401 error.
	 */
	protected boolean booleanJudge(String s) throws AOIMessageException {
		if ("YES".equalsIgnoreCase(s)) {
			return true;
		} else if ("NO".equals(s)) {
			return false;
		} else {
			throw new AOIMessageException(this, StatusCode._401);
		}
	}

	/**
	 * Left-pads with zeros up to the given length, for example ("7", 3) gives "007". Null input or
	 * a string already long enough is returned unchanged.
	 */
	private String getAddZero(String str, int length) {
		String strtemp = "";
		if (str != null && str.length() < length) {
			for (int count = 0; count < (length - str.length()); count++) {
				strtemp = "0" + strtemp;
			}
			return strtemp + str;
		}
		return str;
	}
}
