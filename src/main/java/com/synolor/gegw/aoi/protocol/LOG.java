/*
 * Builds a log message made of a LogType and MSEQ header, plus an optional byte body framed by
 * Content-Length. validate requires a nonzero type and sequence.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

/**
 * Description: 日志消息<br>
 *
 */
public class LOG extends AbstractAoiMessage {

	private AoiMethod messageType = AoiMethod.LOG;
	/**日志类型，默认为1**/
	private int logType = 1;

	/**
	 * Recalculated from content each time toBytes runs, so a value set earlier is overwritten.
	 */
	protected int contentLength;
	protected byte[] content;

	public int getLogType() {
		return logType;
	}

	public void setLogType(int logType) {
		this.logType = logType;
	}

	public AoiMethod getType() {
		return messageType;
	}

	public void validate() throws AOIProtocolException {
		if (logType==0||getMSEQ()==0) {
			throw new AOIProtocolException(StatusCode._401);
		}
	}

	/**
	 * With content, the length is taken from the array and the body follows the header block.
	 * Without it, the length is reset to 0 and only the header is returned.
	 */
	public byte[] toBytes() throws AOIProtocolException {
		validate();
		StringBuilder stringBuilder = headerString();
		appendKeyValue(stringBuilder, "LogType", logType);
		appendKeyValue(stringBuilder, "MSEQ", getHexMseq());
		if (content != null) {
			contentLength = content.length;
			appendKeyValue(stringBuilder, "Content-Length", contentLength);
		}else {
			contentLength=0;
		}
		stringBuilder.append("\r\n");
		byte[] head = stringBuilder.toString().getBytes();
		if (contentLength>0) {
			// For example, a 40-byte header and 10-byte body give 52 bytes. The body fills indexes
			// 40 to 49, and CRLF takes 50 and 51.
			byte[] data = new byte[head.length + contentLength+2];
			System.arraycopy(head, 0, data, 0, head.length);
			data[data.length-2]='\r';
			data[data.length-1]='\n';
			System.arraycopy(content, 0, data, head.length, contentLength);
			return data;
		}else {
			return head;
		}
	}

	public void setValue(Map fields) throws AOIMessageException,
			AOIProtocolException {
		super.setValue(fields);
		String s = null;
		if ((s = (String) fields.get("LogType")) != null) {
			logType = Integer.parseInt(s);
		}
		// Only the declared length is stored; content itself is not filled from the field map.
		if ((s = (String) fields.get("Content-Length")) != null) {
			contentLength = Integer.parseInt(s);
		}
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

}
