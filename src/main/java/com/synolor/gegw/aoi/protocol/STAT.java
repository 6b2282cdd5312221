/*
 * Builds and parses a STAT message that links a source client number and SP to a destination
 * client number, with an optional MSGID and a WAKEUP flag. toBytes validates first. It then writes
 * SRC, SrcSP with an "SPID=" prefix, DST, MSEQ, the MSGID if present, and WAKEUP as YES or NO.
 * setValue parses the client numbers and turns any AOIProtocolException raised by that parsing
 * into an AOIMessageException with the same status code.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

public class STAT extends AbstractAoiMessage {
  private AoiMethod messageType = AoiMethod.STAT;
  ClientNumber src;
  String srcSp;
  ClientNumber dst;
  String msgId;
  boolean wakeup;
  @Override
  public AoiMethod getType() {
    return this.messageType;
  }
  @Override
  public byte[] toBytes() throws AOIProtocolException {
    validate();
    StringBuilder sb = headerString();
    appendKeyValue(sb,"SRC",src.toString());
    // srcSp is stored bare; the "SPID=" prefix is added here and stripped in setValue.
    appendKeyValue(sb,"SrcSP",("SPID="+this.srcSp));
    appendKeyValue(sb,"DST",dst.toString());
    appendKeyValue(sb,"MSEQ",getHexMseq());
    if(this.msgId!=null) 
      appendKeyValue(sb,"MSGID",this.msgId);
    appendKeyValue(sb,"WAKEUP",wakeup?"YES":"NO");
    sb.append("\r\n");
    return sb.toString().getBytes();
  }
  @Override
  public void validate() throws AOIProtocolException {
    // Missing fields are checked before the type rule below, so getType is never called on a null
    // number.
    if(src==null||getMSEQ()==0||srcSp == null||dst==null)
      throw new AOIProtocolException(StatusCode._401);
    // The source must be of type APPID, and the destination must be neither LID nor APPID;
    // otherwise the result is 405.
    if(dst.getType()==ClientNumber.ClientNumberType.LID||dst.getType()==ClientNumber.ClientNumberType.APPID||(src.getType()!=ClientNumber.ClientNumberType.APPID))
      throw new AOIProtocolException(StatusCode._405);
  }
  @Override
  public void setValue(Map m) throws AOIMessageException,AOIProtocolException {
    super.setValue(m);
    String value = null;
    try{
      if((value=(String)m.get("SRC"))!=null){
        this.src = ClientNumber.parseClientNumber(value);
      }
      if((value=(String)m.get("DST"))!=null){
        this.dst = ClientNumber.parseClientNumber(value);
      }
      if((value=(String)m.get("WAKEUP"))!=null){
        this.wakeup=booleanJudge(value);
      }
    }
    catch(AOIProtocolException mex){
      // Keeps the parser's status code but attaches this message to the exception.
      throw new AOIMessageException(this,mex.getStatusCode());
    }
    
    if((value=(String)m.get("SrcSP"))!=null){
      // A value with '=' after its first character must start with "SPID=", otherwise it gives
      // 401. The text after the last '=' is kept, so "SPID=42" becomes "42". A value without '='
      // is kept as it is.
      if(value.indexOf("=")>0){
        if(!value.startsWith("SPID="))
          throw new AOIMessageException(this,StatusCode._401);
        value = value.substring(value.lastIndexOf("=")+1);
      }
        
      this.srcSp = value;
    }
    
    if((value=(String)m.get("MSGID"))!=null){
      this.msgId = value;
    }
    
  }
  public ClientNumber getSrc() {
    return src;
  }
  public void setSrc(ClientNumber src) {
    this.src = src;
  }
  public String getSrcSp() {
    return srcSp;
  }
  public void setSrcSp(String srcSp) {
    this.srcSp = srcSp;
  }
  public ClientNumber getDst() {
    return dst;
  }
  public void setDst(ClientNumber dst) {
    this.dst = dst;
  }
  public String getMsgId() {
    return msgId;
  }
  public void setMsgId(String msgId) {
    this.msgId = msgId;
  }
  public boolean isWakeup() {
    return wakeup;
  }
  public void setWakeup(boolean wakeup) {
    this.wakeup = wakeup;
  }
}
