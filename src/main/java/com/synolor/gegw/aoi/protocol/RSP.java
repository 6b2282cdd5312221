/*
 * Represents the response to another AOI method. The header line is built from the originating
 * method, the version and the status code. toBytes always writes MSEQ, but writes the optional
 * body fields only when the status is 200. setValue reads the same body keys back from a key map.
 * validate accepts anything, and toResponse always throws because a response has no reply of its
 * own.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

public class RSP extends AbstractAoiMessage implements IAoiRSPMessage{

  private AoiMethod messageType=AoiMethod.RSP;
  String token;
  String verUrl;
  String aoi;
  String number;
  String msgId;
  /**
   * status uses -1 to mean unset, and hb is written only when it is greater than 0.
   */
  int status=-1;
  String pass;
  int hb;
  private String cnf;
  
  public String getCnf() {
    return cnf;
  }

  public void setCnf(String cnf) {
    this.cnf = cnf;
  }

  public AoiMethod getType() {
    return this.messageType;
  }

  /**
   * Defaults to 200, so body fields are sent unless a different code is set.
   */
  private StatusCode statusCode=StatusCode._200;
  private String reason;

  private String spinfo;
  
  public String getSpinfo() {
    return spinfo;
  }

  public void setSpinfo(String spinfo) {
    this.spinfo = spinfo;
  }

  /**
   * Reads and writes the inherited version field used in the header line.
   */
  public String getPushVersion() {
    return version;
  }

  public void setPushVersion(String version) {
    this.version = version;
  }

  public StatusCode getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(StatusCode statusCode) {
    this.statusCode = statusCode;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  private AoiMethod fromMethod;
  public AoiMethod getFromMethod() {
    return fromMethod;
  }

  public void setFromMethod(AoiMethod fromMethod) {
    this.fromMethod = fromMethod;
  }

  /**
   * fromMethod must be set first, or getFromMethod().toString() throws. For fromMethod REG and
   * status 200, the line reads "REGRSP <version> 200 <desc>" followed by CRLF.
   */
  @Override
  protected StringBuilder headerString(){
    StringBuilder sb = new StringBuilder(20);
    sb.append(this.getFromMethod().toString()).append("RSP ")
    .append(this.getPushVersion()).append(" ")
    .append(this.statusCode.value()).append(" ")
    .append(this.statusCode.getDesc()).append("\r\n");
    return sb;
  }

  @Override
  public byte[] toBytes() {
    StringBuilder sb = headerString();
    appendKeyValue(sb,"MSEQ",getHexMseq());
    // For any status other than 200, only MSEQ follows the header.
    if(this.statusCode == StatusCode._200){
      if(this.token!=null)
        appendKeyValue(sb,"TOKEN",this.token);
      if(this.verUrl!=null)
        appendKeyValue(sb,"VERURL",this.verUrl);
      if(this.aoi!=null)
        appendKeyValue(sb,"AOI",this.aoi);
      if(this.msgId!=null)
        appendKeyValue(sb,"MSGID",this.msgId);
      // The key is spelled "Status" in mixed case, and setValue reads the same spelling.
      if(this.status!=-1)
        appendKeyValue(sb,"Status",this.status);
      if(this.number!=null)
        appendKeyValue(sb,"NUMBER",this.number);
      if(this.pass!=null)
        appendKeyValue(sb,"PASS",this.pass);
      if(this.hb>0)
        appendKeyValue(sb,"HB",this.hb);
      if(this.spinfo!=null)
        appendKeyValue(sb,"SPINFO",this.spinfo);
      if(this.aogAddr!=null)
        appendKeyValue(sb,"AOGADDR",this.aogAddr);
      if(this.cnf!=null)
        appendKeyValue(sb,"CNF",this.cnf);
    }
    sb.append("\r\n");
    return sb.toString().getBytes();
  }

  public void validate(){
  }

  @Override
  public void setValue(Map m) throws AOIMessageException,AOIProtocolException{
    super.setValue(m);
    
    String value=null;
    if((value=(String)m.get("TOKEN"))!=null){
      this.token = value;
    }
    if((value=(String)m.get("VERURL"))!=null){
      this.verUrl=value;
    }
    if((value=(String)m.get("AOI"))!=null){
      this.aoi=value;
    }
    if((value=(String)m.get("MSGID"))!=null){
      this.msgId=value;
    }
    if((value=(String)m.get("Status"))!=null){
      // parseInt throws NumberFormatException on non-numeric Status or HB text, and the same holds
      // for HB below.
      this.status=Integer.parseInt(value);
    }
    if((value=(String)m.get("NUMBER"))!=null){
      this.number=value;
    }
    if((value=(String)m.get("PASS"))!=null){
      this.pass=value;
    }
    if((value=(String)m.get("HB"))!=null){
      this.hb=Integer.parseInt(value);
    }
    if((value=(String)m.get("SPINFO"))!=null){
      this.spinfo=value;
    }
    if((value=(String)m.get("AOGADDR"))!=null){
      this.aogAddr=value;
    }
    if((value=(String)m.get("CNF"))!=null){
      this.cnf=value;
    }
    
  }

  @Override
  public RSP toResponse() {
    // Always throws, because answering a response is not supported.
    throw new IllegalStateException();
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getVerUrl() {
    return verUrl;
  }

  public void setVerUrl(String verUrl) {
    this.verUrl = verUrl;
  }

  public String getAoi() {
    return aoi;
  }

  public void setAoi(String aoi) {
    this.aoi = aoi;
  }

  public String getNumber() {
    return number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getMsgId() {
    return msgId;
  }

  public void setMsgId(String msgId) {
    this.msgId = msgId;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getPass() {
    return pass;
  }

  public void setPass(String pass) {
    this.pass = pass;
  }

  public int getHb() {
    return hb;
  }

  public void setHb(int hb) {
    this.hb = hb;
  }

  private String aogAddr;

  public String getAogAddr() {
    return aogAddr;
  }

  public void setAogAddr(String aogAddr) {
    this.aogAddr = aogAddr;
  }

}
