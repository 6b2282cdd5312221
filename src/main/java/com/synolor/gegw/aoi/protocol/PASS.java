/*
 * Builds and parses a PASS message whose only own header is ID: toBytes writes ID and the hex MSEQ
 * after the common header and ends with a blank line, and setValue copies ID from the parsed map.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

public class PASS extends AbstractAoiMessage
{
	private AoiMethod messageType=AoiMethod.PASS;
	private String ID;
	
	public PASS(){}
	public PASS(String spid,int mseq)
	{
		this.ID=spid;
		this.setMSEQ(mseq);
	}
	@Override
	public AoiMethod getType() {
		return messageType;
	}

	@Override
	public byte[] toBytes() throws AOIProtocolException {

		validate();
		StringBuilder sb=this.headerString();
		this.appendKeyValue(sb, "ID", ID);
		this.appendKeyValue(sb, "MSEQ", this.getHexMseq());
		sb.append("\r\n");
		return sb.toString().getBytes();
	}



	public void validate() throws AOIProtocolException {
		// A missing ID gives 406_1 rather than 401, and MSEQ is not checked.
		if(ID==null)
			throw new AOIProtocolException(StatusCode._406_1);
	}
	public void setValue(Map map) throws AOIMessageException, AOIProtocolException {
		super.setValue(map);
		String key=(String)map.get("ID");
		if(key!=null)
		{
			ID=key;
		}
	}
	public String getID() {
		return ID;
	}
	public void setID(String id) {
		ID = id;
	}

}
