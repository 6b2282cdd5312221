/*
 * Builds and parses a QNUM message carrying ID, MSEQ, LID and an optional IMSI. Incoming messages
 * fill the fields through setValue, which reads them from a key map after the inherited parsing.
 * Outgoing messages go through toBytes, which calls validate first and then writes the header and
 * the fields in a fixed order. ID, a non-zero MSEQ and LID are required before sending.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.Map;

public class QNUM extends AbstractAoiMessage {
  private String aoiId;
  private String imsi;
  private String lid;

  private AoiMethod messageType = AoiMethod.QNUM;

  public QNUM() {
    super();
  }

  /**
   * Leaves lid null, so setLid must be called before toBytes, or validate throws 401.
   */
  public QNUM(String aoiId, String imsi) {
    super();
    this.aoiId = aoiId;
    this.imsi = imsi;
  }

  @Override
  public AoiMethod getType() {
    return this.messageType;
  }

  public String getAoiId() {
    return aoiId;
  }

  public void setAoiId(String aoiId) {
    this.aoiId = aoiId;
  }

  public String getImsi() {
    return imsi;
  }

  public void setImsi(String imsi) {
    this.imsi = imsi;
  }

  @Override
  public byte[] toBytes() throws AOIProtocolException {
    // Validating first means an incomplete message throws before any text is built.
    validate();
    StringBuilder sb = headerString();
    appendKeyValue(sb,"ID",aoiId);
    appendKeyValue(sb,"MSEQ",getHexMseq());
    appendKeyValue(sb,"LID",lid);
    // IMSI is the only optional field here; a null IMSI leaves the key out entirely.
    if(imsi!=null)
      appendKeyValue(sb,"IMSI",imsi);
    sb.append("\r\n");
    // getBytes() encodes with the platform default charset.
    return sb.toString().getBytes();
  }

  @Override
  public void validate() throws AOIProtocolException {
    // An MSEQ of 0 counts as missing, the same as a null ID or LID.
    if(aoiId == null || getMSEQ()==0||lid==null)
      throw new AOIProtocolException(StatusCode._401);

  }

  @Override
  public void setValue(Map m) throws AOIMessageException,AOIProtocolException {
    super.setValue(m);

    String value=null;
    // Keys absent from the map leave the current field values untouched.
    if((value=(String)m.get("ID"))!=null){
      this.aoiId = value;
    }

    if((value=(String)m.get("LID"))!=null){
      this.lid = value;
    }

    if((value=(String)m.get("IMSI"))!=null){
      this.imsi = value;
    }

  }

  public String getLid() {
    return lid;
  }

  public void setLid(String lid) {
    this.lid = lid;
  }

}
