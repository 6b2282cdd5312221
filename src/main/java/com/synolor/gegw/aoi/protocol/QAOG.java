/*
 * Builds and parses a QAOG query carrying an SP id, an ACC value and an optional timestamp in
 * epoch milliseconds. toBytes writes only the fields that are set and formats the timestamp in
 * AoiDateUtil's compact form. setValue checks TIMESTAMP with DigitValidator before parsing it, and
 * validate requires at least one of spid and acc.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.util.AoiDateUtil;
import com.synolor.gegw.aoi.util.DigitValidator;

import java.util.Date;
import java.util.Map;

public class QAOG extends AbstractAoiMessage
{
    private String spid;
    /**
     * -1 means unset and is left out of toBytes, so a real value of -1 ms cannot be sent.
     */
    private long TIMESTAMP = -1;
    private String acc;

    public QAOG()
    {
    }

    public QAOG(String spid,int mseq)
    {
        this.spid = spid;
        setMSEQ(mseq);
    }

    public QAOG(String spid,String acc,long timestamp,int mseq)
    {
        this.spid = spid;
        this.TIMESTAMP = timestamp;
        setMSEQ(mseq);
        this.acc = acc;
    }

    public AoiMethod getType()
    {
        return AoiMethod.QAOG;
    }

    public byte[] toBytes() throws AOIProtocolException
    {
        validate();
        StringBuilder sb = headerString();
        // ID may be left out, since validate only needs spid or acc.
        if(spid!=null)
            appendKeyValue(sb,"ID",spid);
        this.appendKeyValue(sb, "MSEQ", this.getHexMseq());
        if(acc!=null)
            this.appendKeyValue(sb, "ACC", acc);
        if(TIMESTAMP!=-1)
            this.appendKeyValue(sb, "TIMESTAMP", AoiDateUtil.formatCompact(new Date(TIMESTAMP)));
        sb.append("\r\n");
        return sb.toString().getBytes();
    }


    public void validate() throws AOIProtocolException
    {
        if(this.spid==null && this.acc==null)
            throw new AOIProtocolException(StatusCode._401);
    }


    public void setValue(Map map) throws AOIMessageException,AOIProtocolException
    {
        super.setValue(map);
        String id=(String)map.get("ID");
        if(id!=null)
        {
            this.setSpid(id);
        }
        // The local acc shadows the field, hence this.acc below.
        String acc=(String)map.get("ACC");
        if(acc!=null)
        {
            this.acc=acc;
        }
        String timestamp=(String)map.get("TIMESTAMP");
        if(timestamp!=null)
        {
            // A failed format check and a parse exception both give 407.
            if(DigitValidator.isTimestamp(timestamp))
                try {
                    TIMESTAMP=AoiDateUtil.parseCompact(timestamp);
                }catch(Exception e)
                {
                    throw new AOIMessageException(this,StatusCode._407);
                }
            else
                throw new AOIMessageException(this,StatusCode._407);
        }
    }


    public long getTIMESTAMP()
    {
        return TIMESTAMP;
    }

    public void setTIMESTAMP(long timestamp)
    {
        TIMESTAMP = timestamp;
    }

    public String getSpid()
    {
        return spid;
    }

    public void setSpid(String id)
    {
        this.spid = id;
    }

    public String getAcc()
    {
        return acc;
    }

    public void setAcc(String acc)
    {
        this.acc = acc;
    }
}
