/*
 * Builds and parses a REG registration message. The constructors cover three cases: an ID with an
 * IMSI and a user agent, an LID with an IMSI, and an ID with ACC and a timestamp. toBytes and
 * toBytesString write the same fields in the same order. toBytesString returns text in which IMSI
 * and UA are replaced by ***. setValue fills the fields from a key map and rejects a bad LID, TYPE
 * or TIMESTAMP with a status code.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.factory.UserAgent;
import com.synolor.gegw.aoi.util.AoiDateUtil;
import com.synolor.gegw.aoi.util.DigitValidator;

import java.util.Date;
import java.util.Map;

public class REG extends AbstractAoiMessage {
  private AoiMethod messageType=AoiMethod.REG;
  private String ID;
  private String LID;
  private UserAgent UA;
  /**
   * -1 marks the timestamp as unset, and both serialisers omit TIMESTAMP while it holds that
   * value.
   */
  private long TIMESTAMP=-1;
  private String ACC;
  private String APN;
  private String ACCEPTED;
  /**
   * While userType is null, no TYPE or IMSI line is written.
   */
  private UserType userType;
  private String mobileKey;
  private String IMSI;
  
  public REG(){}
  /**
   * A non-empty IMSI makes the user Mobile and stores the IMSI. A null or empty IMSI gives
   * NoneNumber, and the IMSI field stays null.
   */
  public REG(String id,int mseq,String IMSI,UserAgent ua){
    this.ID = id;
    this.setMSEQ(mseq);
    this.UA = ua;
    if(IMSI!=null&&IMSI.length()>0){
      this.userType=UserType.Mobile;
      this.IMSI = IMSI;
    }
    else{
      this.userType=UserType.NoneNumber;
    }
  }
  
  public REG(String LID,int mseq,String IMSI){
    this.LID = LID;
    this.setMSEQ(mseq);
    if(IMSI!=null&&IMSI.length()>0){
      this.userType=UserType.Mobile;
      this.IMSI = IMSI;
    }
    else{
      this.userType=UserType.NoneNumber;
    }
  }
  
  /**
   * userType stays null here, so this form sends neither TYPE nor IMSI.
   */
  public REG(String id,String acc,long timestamp,int mseq){
    this.ID = id;
    this.TIMESTAMP=timestamp;
    this.setMSEQ(mseq);
    this.ACC = acc;
  }

  public AoiMethod getType() {
    return messageType;
  }

  @Override
  public byte[] toBytes() throws AOIProtocolException {
    validate();
    StringBuilder sb = headerString();
    if(ID!=null)
    appendKeyValue(sb,"ID",this.ID);
    
    if(LID!=null)
      appendKeyValue(sb,"LID",this.LID);
    
    appendKeyValue(sb,"MSEQ",getHexMseq());
    if(userType!=null){
      if(userType==UserType.Mobile){
        // The value passed already contains its key, as in "TYPE=1" and "IMSI=…", and setValue and
        // setIMSI strip that prefix when reading.
        appendKeyValue(sb,"TYPE","TYPE=1");
        appendKeyValue(sb,"IMSI","IMSI="+this.IMSI);
      }
      else
        appendKeyValue(sb,"TYPE","TYPE=0");
    }
    
    if(mobileKey!=null)
      appendKeyValue(sb,"MOBILEKEY",this.mobileKey);
    
    if(ACC!=null)
      appendKeyValue(sb,"ACC",this.ACC);
    
    if(APN!=null)
      appendKeyValue(sb,"APN",this.APN);
    
    if(ACCEPTED!=null)
      appendKeyValue(sb,"ACCEPTED",this.ACCEPTED);
    
    if(TIMESTAMP!=-1)
      appendKeyValue(sb,"TIMESTAMP",AoiDateUtil.formatCompact(new Date(TIMESTAMP)));
    
    if(UA!=null){
      appendKeyValue(sb,"UA",UA.toString());
    }
    
    sb.append("\r\n");
    return sb.toString().getBytes();
  }

  @Override
  public String toBytesString() throws AOIProtocolException {
    validate();
    StringBuilder sb = headerString();
    if(ID!=null)
      appendKeyValue(sb,"ID",this.ID);
    
    if(LID!=null)
      appendKeyValue(sb,"LID",this.LID);
    
    appendKeyValue(sb,"MSEQ",getHexMseq());
    if(userType!=null){
      if(userType==UserType.Mobile){
        appendKeyValue(sb,"TYPE","TYPE=1");
        appendKeyValue(sb,"IMSI","IMSI=***");
      }
      else
        appendKeyValue(sb,"TYPE","TYPE=0");
    }
    
    if(mobileKey!=null)
      appendKeyValue(sb,"MOBILEKEY",this.mobileKey);
    
    if(ACC!=null)
      appendKeyValue(sb,"ACC",this.ACC);
    
    if(APN!=null)
      appendKeyValue(sb,"APN",this.APN);
    
    if(ACCEPTED!=null)
      appendKeyValue(sb,"ACCEPTED",this.ACCEPTED);
    
    if(TIMESTAMP!=-1)
      appendKeyValue(sb,"TIMESTAMP",AoiDateUtil.formatCompact(new Date(TIMESTAMP)));
    
    if(UA!=null){
      appendKeyValue(sb,"UA","***");
    }
    
    sb.append("\r\n");
    return sb.toString();
  }

  @Override
  public void validate() throws AOIProtocolException {
    // At least one of ID or LID is required (401). An LID longer than 100 characters gives 402.
    if(ID==null&&LID==null)
      throw new AOIProtocolException(StatusCode._401);
    if(LID!=null&&LID.length()>100)
      throw new AOIProtocolException(StatusCode._402);
  }

  @Override
  public void setValue(Map m) throws AOIMessageException,AOIProtocolException{
    super.setValue(m);
    
    String value=null;
    if((value=(String)m.get("ID"))!=null){
      setID(value);
    }
    
    if((value=(String)m.get("LID"))!=null){
      // setValue is stricter than validate here, because it also rejects an empty LID.
      if(value.length()==0||value.length()>100)
        throw new AOIMessageException(this,StatusCode._402);
      setLID(value);
    }
    
    if((value=(String)m.get("TYPE"))!=null){
      // Turns "TYPE=1" into "1"; a bare "1" is parsed as it is. A non-numeric value makes parseInt
      // throw NumberFormatException.
      if(value.indexOf("TYPE=")>=0){
        value = value.substring(value.indexOf("=")+1);
      }

      if(Integer.parseInt(value)==1){
        this.userType=UserType.Mobile;
      }
      else if(Integer.parseInt(value)==0){
        this.userType=UserType.NoneNumber;
      }
      else{
        throw new AOIMessageException(this,StatusCode._401);
      }
    }
    
    if((value=(String)m.get("IMSI"))!=null){
      setIMSI(value);
    }
    
    if((value=(String)m.get("MOBILEKEY"))!=null){
      this.mobileKey = value;
    }
    
    if((value=(String)m.get("ACC"))!=null){
      this.ACC = value;
    }
    
    if((value=(String)m.get("APN"))!=null){
      this.APN = value;
    }
    
    if((value=(String)m.get("TIMESTAMP"))!=null){
      // The text must pass isTimestamp and then parse; if either step fails, the result is 407.
      if(DigitValidator.isTimestamp(value)){
        try{
          this.TIMESTAMP=AoiDateUtil.parseCompact(value);
        }catch(Exception e){
          throw new AOIMessageException(this,StatusCode._407);
        }
      }
      else{
        throw new AOIMessageException(this,StatusCode._407);
      }
    }
    
    if((value=(String)m.get("UA"))!=null){
      this.UA = UserAgent.getUAfromString(value);
    }
    
    if((value=(String)m.get("ACCEPTED"))!=null){
      this.ACCEPTED = value;
    }
    
  }

  public String getID() {
    return ID;
  }

  public void setID(String iD) {
    ID = iD;
  }

  public UserAgent getUA() {
    return UA;
  }

  public void setUA(UserAgent uA) {
    UA = uA;
  }

  public long getTIMESTAMP() {
    return TIMESTAMP;
  }

  public void setTIMESTAMP(long tIMESTAMP) {
    TIMESTAMP = tIMESTAMP;
  }

  public String getACC() {
    return ACC;
  }

  public void setACC(String aCC) {
    ACC = aCC;
  }

  public String getAPN() {
    return APN;
  }

  public void setAPN(String aPN) {
    APN = aPN;
  }

  public String getACCEPTED() {
    return ACCEPTED;
  }

  public void setACCEPTED(String accepted) {
    ACCEPTED = accepted;
  }

  public UserType getUserType() {
    return userType;
  }

  public void setUserType(UserType userType) {
    this.userType = userType;
  }

  public String getMobileKey() {
    return mobileKey;
  }

  public void setMobileKey(String mobileKey) {
    this.mobileKey = mobileKey;
  }

  public String getIMSI() {
    return IMSI;
  }

  /**
   * The argument must be non-null, because startsWith is called on it. For example, "IMSI=12345"
   * is stored as "12345".
   */
  public void setIMSI(String iMSI) {
    IMSI = iMSI;
    if(IMSI.startsWith("IMSI="))
      IMSI = IMSI.substring(5);
  }
  public String getLID() {
    return LID;
  }
  public void setLID(String lID) {
    LID = lID;
  }

  

}
