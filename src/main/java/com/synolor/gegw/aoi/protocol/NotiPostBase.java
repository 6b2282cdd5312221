/*
 * Common base for NOTI and POST. It holds the routing numbers, the destination application id, the
 * message id, the transfer mode, the ack flag and the body. toBytes runs validate, writes the
 * common CRLF-terminated headers, lets the subclass add its own through addHeader, then derives
 * Content-Length from the body array and appends the body. setValue does the reverse from a parsed
 * header map and turns missing or malformed fields into AOIMessageException status codes; toACK
 * and toResponse build replies that reuse this message's MSEQ and message id.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

abstract public class NotiPostBase extends AbstractAoiMessage implements IAoigwMessage
{
	public static enum ContentEncoding
	{
		gzip , identity
	}
	/**
	 * Aliases for the TransMod values; setTransMod(TransMod) compares against SYNC to choose 0 or
	 * 1.
	 */
	public final static TransMod SYNC=TransMod.Sync;
	public final static TransMod ASYNC=TransMod.Async;


	protected ClientNumber src;//源号码
	protected ClientNumber dst;//目的号码
	protected String dstAppid;//目的应用扩展id
	protected String msgId;
	/**
	 * Defaults to 1 (async); validate rejects -1, and NOTI and POST also reject anything outside
	 * 0..1.
	 */
	protected int transMod = 1;//传送模式:0同步模式,1异步模式
	/**
	 * Written and parsed only when transMod is 1.
	 */
	protected boolean needAck;//是否需要ACK来确认消息(只在异步模式下有效)
	/**
	 * toBytes overwrites this from the content array, so a value set earlier never reaches the
	 * output.
	 */
	protected int contentLength;//消息长度
	protected ContentEncoding contentEncoding = ContentEncoding.identity;//消息的编码方式
	protected byte[] content;

	@Override
	public byte[] toBytes() throws AOIProtocolException {

		// Validating first ensures dst is non-null before dst.toString below.
		validate();
		StringBuilder sb=headerString();
		this.appendKeyValue(sb, "MSEQ", this.getHexMseq());
		this.appendKeyValue(sb, "DST", this.dst.toString());
		if(this.src!=null)
			this.appendKeyValue(sb, "SRC", this.src.toString());
		// Always written; validate has already required dstAppid to be non-null.
		this.appendKeyValue(sb, "DstAPPID", this.dstAppid);
		if(this.msgId!=null)
			this.appendKeyValue(sb, "MSGID", msgId);
		this.appendKeyValue(sb, "TRANSMOD", this.transMod);
		if(this.transMod==1)
			this.appendKeyValue(sb, "NeedACK", this.needAck?"YES":"NO");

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
		// getBytes() uses the platform default charset, so non-ASCII header values depend on it.
		byte[] head = sb.toString().getBytes();
		if(contentLength<=0)
			return head;
		else
		{
			// Head plus body plus two bytes: a 100-byte head and a 10-byte body give 112 bytes,
			// with the body at 100..109 and CR LF (13, 10) at 110 and 111, after the body.
			byte[] data = new byte[head.length+contentLength+2];
			System.arraycopy(head, 0, data, 0, head.length);
			data[data.length-2]=13;
			data[data.length-1]=10;
			System.arraycopy(content, 0, data, head.length, contentLength);
			return data;
		}
	}

	/**
	 * Swaps src and dst so the ACK is addressed back to the sender, and carries the same MSEQ and
	 * msgId.
	 */
	public ACK toACK()
	{
		ACK ack=new ACK();
		ack.setDst(getSrc());
		ack.setMSEQ(getMSEQ());
		ack.setSrc(getDst());
		ack.setMsgId(this.getMsgId());
		return ack;
	}
	@Override
	public void setValue(Map map) throws AOIMessageException,AOIProtocolException {

		super.setValue(map);

		String dstString=(String)map.get("DST");
		try{
			if(dstString!=null) {
				// A ClientNumber parse failure is rethrown as AOIMessageException with the same
				// status code.
				this.dst=ClientNumber.parseClientNumber(dstString);
			}
			String srcString=(String)map.get("SRC");

			if(srcString!=null)
				this.src=ClientNumber.parseClientNumber(srcString);

		}catch(AOIProtocolException e)
		{
			throw new AOIMessageException(this,e.getStatusCode());
		}		

		String ext=(String)map.get("DstAPPID");
		if(ext!=null) {
			// Strips a "KEY=" prefix, then requires exactly 12 characters, otherwise 406;
			// "X=abcdefghijkl" becomes "abcdefghijkl".
			if(ext.indexOf("=")>0) {
				ext=ext.substring(ext.indexOf("=")+1);
			}			
			if(ext.length()!=12)
				throw new AOIMessageException(this,StatusCode._406);
			setDstAppid(ext);
		}

		String msgid_=(String)map.get("MSGID");
		if(msgid_!=null)
		{
			msgId=msgid_;
		}

		// TRANSMOD is mandatory for NOTI, while other types default to async; a non-numeric value
		// gives 401.
		String tmod=(String)map.get("TRANSMOD");
		if(tmod!=null)
			try {
				transMod=Integer.parseInt(tmod);
			}catch(Exception e)
			{
				throw new AOIMessageException(this,StatusCode._401);
			}
		else
			if(this.getType()==AoiMethod.NOTI)
				throw new AOIMessageException(this,StatusCode._401);
			else
				transMod=1;
		if(transMod!=1&&transMod!=0)
		{
			throw new AOIMessageException(this,StatusCode._401);
		}

		if(transMod==1)
		{
			String needAck=(String)map.get("NeedACK");
			if(needAck!=null)
			{
				this.needAck=booleanJudge(needAck);
			}
		}
		// Required and must be numeric; the stored length is not compared with any body here.
		String key=(String)map.get("Content-Length");
		if(key==null) //必要字段
			throw new AOIMessageException(this,StatusCode._401);
		try {
			contentLength=Integer.parseInt(key);
		}catch(Exception e)
		{
			throw new AOIMessageException(this,StatusCode._401);
		}
		key=(String)map.get("Content-Encoding");
		if(key==null)
			throw new AOIMessageException(this,StatusCode._401);
		try {
			// Enum valueOf is case-sensitive, so only "gzip" or "identity" pass; "GZIP" gives 401.
			contentEncoding=ContentEncoding.valueOf(key);
		}catch(Exception e)
		{
			throw new AOIMessageException(this,StatusCode._401);
		}
	}

	/**
	 * Called by toBytes after the common headers and before Content-Length.
	 */
	protected abstract void addHeader(StringBuilder sb);

	public ClientNumber getSrc()
	{
		return src;
	}

	public void setSrc(ClientNumber src)
	{
		this.src = src;
	}

	public ClientNumber getDst()
	{
		return dst;
	}

	public void setDst(ClientNumber dst)
	{
		this.dst = dst;
	}

	public String getDstAppid()
	{
		return dstAppid;
	}

	public void setDstAppid(String appid)
	{
		this.dstAppid = appid;
	}

	public String getMsgId()
	{
		return msgId;
	}

	public void setMsgId(String msgId)
	{
		this.msgId = msgId;
	}

	public int getTransMod()
	{
		return transMod;
	}

	public void setTransMod(int transMod)
	{
		this.transMod = transMod;
	}
	
	/**
	 * Any value other than 0 is reported as Async.
	 */
	public TransMod getTransModAsEnum()
	{
		if(transMod==0)
			return TransMod.Sync;
		return TransMod.Async;
	}
	
	public void setTransMod(TransMod mod)
	{
		// Any mode other than SYNC, null included, is stored as 1.
		this.transMod=mod==SYNC?0:1;
	}

	public boolean isNeedAck()
	{
		return needAck;
	}

	public void setNeedAck(boolean needAck)
	{
		this.needAck = needAck;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public ContentEncoding getContentEncoding()
	{
		return contentEncoding;
	}

	public void setContentEncoding(ContentEncoding contentEncoding)
	{
		this.contentEncoding = contentEncoding;
	}

	public byte[] getContent()
	{
		return content;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}
	public RSP toResponse()
	{
		RSP rep = super.toResponse();
		rep.setMsgId(getMsgId());
		return rep;
	}


	public void validate() throws AOIProtocolException {
		// An MSEQ of 0 counts as unset.
		if(dst==null||src==null||dstAppid==null||getMSEQ()==0||transMod==-1||this.contentEncoding==null)
			throw new AOIProtocolException(StatusCode._401);
	}
}
