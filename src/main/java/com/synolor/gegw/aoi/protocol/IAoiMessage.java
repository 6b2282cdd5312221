/*
 * Defines the contract every message type meets: identify its method, carry a version and MSEQ,
 * validate, parse from a field map, serialise to bytes and derive an RSP reply.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

/**
 * Description:消息类的基接口 <br>
 *
 */
public interface IAoiMessage {
	public static String R = "\r";
	public static String RN = "\r\n";
	/**
	 * Lines end in CRLF, matching the "\r\n" the message classes append.
	 */
	public static String LineEnd = RN;

	public AoiMethod getType();

	public String getVersion();

	public void setVersion(String version);

	public int getMSEQ();

	public void setMSEQ(int MSEQ);

	public byte[] toBytes() throws AOIProtocolException;

	public String toBytesString() throws AOIProtocolException;

	public void validate() throws AOIProtocolException;

	public void setValue(Map fields) throws AOIMessageException,
			AOIProtocolException;

	public RSP toResponse();
}
