/*
 * Builds and parses a QSP message that carries a single SP identifier under the ID key, followed
 * by MSEQ. toBytes validates first, so spid must be set.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

public class QSP extends AbstractAoiMessage {

  private String spid;

  public String getSpid() {
    return spid;
  }

  public void setSpid(String spid) {
    this.spid = spid;
  }

  @Override
  public AoiMethod getType() {
    return AoiMethod.QSP;
  }

  @Override
  public void validate() throws AOIProtocolException {
    if(this.spid==null)
      throw new AOIProtocolException(StatusCode._401);
  }

  @Override
  public void setValue(Map m) throws AOIMessageException,AOIProtocolException{
    super.setValue(m);
    // Unlike the other fields in this package, spid is overwritten even when ID is absent, which
    // resets it to null.
    this.spid = (String)m.get("ID");
    // This strips everything up to the first '=', so "SPID=42" becomes "42". Because the check is
    // > 0, a value that starts with '=' is kept whole.
    if(this.spid!=null&&this.spid.indexOf("=")>0){
      this.spid = this.spid.substring(this.spid.indexOf("=")+1);
    }


  }

  @Override
  public byte[] toBytes() throws AOIProtocolException {
    validate();
    StringBuilder sb = headerString();

    appendKeyValue(sb,"ID",this.spid);
    appendKeyValue(sb,"MSEQ",getHexMseq());

    sb.append("\r\n");
    return sb.toString().getBytes();
  }
}
