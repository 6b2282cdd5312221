/*
 * Builds and parses POST messages addressed to an application number, adding an optional
 * destination SP header to the NotiPostBase fields. Unlike NOTI, SRC is optional, and toBytes is
 * redefined so that TRANSMOD and NeedACK are never written.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.ClientNumber.ClientNumberType;

import java.util.Map;

public class POST  extends NotiPostBase {

	private AoiMethod messageType=AoiMethod.POST;
	/**
	 * Stored without any "KEY=" prefix, because setDstSp strips it.
	 */
	String dstSp;//目的SP标识

	public AoiMethod getType() {
		return messageType;
	}



	@Override
	protected void addHeader(StringBuilder sb) 
	{
		if(dstSp!=null)
		{
			appendKeyValue(sb,"DstSP","SPID="+dstSp);
		}
	}
	/**
	 * src is not required here, unlike the base check.
	 */
	public void validate() throws AOIProtocolException {
		if(dst==null||dstAppid==null||getMSEQ()==0||transMod==-1||this.contentEncoding==null)
			throw new AOIProtocolException(StatusCode._401);
		// 405 unless the destination is an APPID and transMod is 0 or 1.
		if(dst.getType()!=ClientNumberType.APPID
				 || transMod <0 || transMod >1 )
            throw new AOIProtocolException(StatusCode._405);
	}
	
	public void setValue(Map map) throws AOIMessageException, AOIProtocolException {
		// The base makes TRANSMOD mandatory only for NOTI, so a POST without it is parsed as async
		// (1).
		super.setValue(map);
		String key=(String)map.get("DstSP");
		if(key!=null)
			this.setDstSp(key);
	}
	
	/**
	 * Same framing as the base toBytes, but without the TRANSMOD and NeedACK lines.
	 */
	public byte[] toBytes() throws AOIProtocolException {
		this.validate();
		StringBuilder sb=this.headerString();
		this.appendKeyValue(sb, "MSEQ", this.getHexMseq());
		this.appendKeyValue(sb, "DST", this.dst.toString());
		if(this.src!=null)
			this.appendKeyValue(sb, "SRC", this.src.toString());
		this.appendKeyValue(sb, "DstAPPID", this.dstAppid);
		if(this.msgId!=null)
			this.appendKeyValue(sb, "MSGID", msgId);
		addHeader(sb);
		
		if(content!=null)
		{
			contentLength=content.length;
			appendKeyValue(sb, "Content-Length", contentLength);
		}
		else
		{
			contentLength=0;
			appendKeyValue(sb, "Content-Length", contentLength);
		}
		appendKeyValue(sb, "Content-Encoding", contentEncoding==ContentEncoding.gzip?"gzip":"identity");
		sb.append("\r\n");
		byte[] head = sb.toString().getBytes();
		if(contentLength<=0)
			return head;
		else
		{
			byte[] data = new byte[head.length+contentLength+2];
			System.arraycopy(head, 0, data, 0, head.length);
			data[data.length-2]=13;
			data[data.length-1]=10;
			System.arraycopy(content, 0, data, head.length, contentLength);
			return data;
		}
	}
	public String getDstSp() {
		return dstSp;
	}
	public void setDstSp(String dstSp) {
		// Strips up to the last '=', so "SPID=a=b" becomes "b"; NOTI's prefix stripping uses the
		// first '=' instead.
		if(dstSp!=null&&dstSp.lastIndexOf("=")>0)
			dstSp=dstSp.substring(dstSp.lastIndexOf("=")+1);
		this.dstSp = dstSp;
	}

}
