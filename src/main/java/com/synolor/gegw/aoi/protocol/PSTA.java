/*
 * Builds and parses PSTA messages whose DST header lists numbers, each paired with a YES/NO flag,
 * kept in a map from number string to Boolean. toBytes writes the "(number,YES)" pairs in HashMap
 * iteration order, so insertion order is not kept. setValue splits the header on "),(" and adds
 * entries to the existing map. The id field is neither written by toBytes nor read by setValue.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 操作号码：PSTA
 *
 * DST 字段格式为 (号码,YES/NO),(号码,YES/NO)...
 */
public class PSTA extends AbstractAoiMessage
{
    private AoiMethod messageType=AoiMethod.PSTA;
    ClientNumber id;
    @SuppressWarnings("unchecked")
	Map dst=new HashMap();

    public AoiMethod getType() {
        return messageType;
    }

    public ClientNumber getId()
    {
        return id;
    }

    public void setId(ClientNumber id)
    {
        this.id = id;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public byte[] toBytes() throws AOIProtocolException {

        validate();
        StringBuilder sb=this.headerString();
        this.appendKeyValue(sb, "MSEQ", this.getHexMseq());
        // An empty map produces no DST line at all; validate only rejects a null map.
        if(dst.size()>0)
        {
            sb.append("DST: ");
            boolean needComma=false;
            for(Iterator it=dst.keySet().iterator();it.hasNext();)
            {
                String key=(String)it.next();
                if(needComma)
                    sb.append(",");
                // Each value must be a non-null Boolean, because unboxing a null throws
                // NullPointerException.
                sb.append("(").append(key).append(",").append((Boolean)dst.get(key)?"YES":"NO").append(")");
                needComma=true;
            }
            sb.append("\r\n");
        }
        sb.append("\r\n");
        return sb.toString().getBytes();

    }


    public void validate() throws AOIProtocolException {
        if(this.dst==null||this.getMSEQ()==0)
            throw new AOIProtocolException(StatusCode._401);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void setValue(Map map) throws AOIMessageException, AOIProtocolException {
        super.setValue(map);
        String key=(String)map.get("DST");
        if(key!=null)
        {
            // "(123,YES),(456,NO)" splits into "(123,YES" and "456,NO)", and the bracket removal
            // then leaves "123,YES" and "456,NO"; a pair without a comma throws
            // ArrayIndexOutOfBoundsException.
            String parts[]=key.split("\\),\\(");
            for(int i=0,n=parts.length; i<n; i++)
            {
                String part=parts[i];
                part=part.replace("(", "").replace(")", "");
                String[] subParts=part.split(",");
                // Adds to the current map, so entries from addDst or an earlier setValue call
                // remain.
                dst.put(subParts[0], booleanJudge(subParts[1]));
            }
        }
    }
    
    @SuppressWarnings("rawtypes")
	public Map getDst() {
        return dst;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void setDst(Map dst) {
        this.dst = dst;
    }
    
    @SuppressWarnings("unchecked")
	public void addDst(String number,Boolean push)
    {
        // Recreates the map if setDst(null) cleared it.
        if(this.dst==null)
            this.dst=new HashMap();
        this.dst.put(number, push);
    }

}
