/*
 * Builds and parses notification messages sent from an application number to a destination that is
 * not an application number. It adds SP identity, task, caching, timing and push headers to the
 * common fields handled by NotiPostBase. When reading, setValue lets the base fill the common
 * fields first, then reads this message's own headers; SrcSP, SPName and TaskId are accepted
 * either bare or as "KEY=value". When sending, the base toBytes calls validate, writes the common
 * headers and then calls addHeader here, so the transMod set in the base decides whether the cache
 * and timing headers appear.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.ClientNumber.ClientNumberType;

import java.io.Serializable;
import java.util.Map;

/**
 * 操作号码：NOTI
 *
 * NOTI（通知）：源号码须为APPID，目的号码不能为APPID；
 * 同步/异步消息均支持；目的号码为BATCH/GROUP时可携带TaskId。
 */
public class NOTI extends NotiPostBase implements Serializable
{

	private static final long serialVersionUID = 1156916745279314621L;
	/**
	 * Fixed at NOTI and returned by getType; the base setValue checks getType to make TRANSMOD
	 * mandatory for this message.
	 */
	private AoiMethod messageType=AoiMethod.NOTI;
	private String srcSP;//源SP标识说明源SP的ID号
	private String spName;//源SP名称
	protected boolean needCache;//是否需要缓存YES表示需要缓存
	/**
	 * -1 means unset; addHeader writes it only when needCache is true and the value is positive,
	 * so 0 is also left out.
	 */
	protected long expireTime=-1;//消息到期时间，只在需要缓存时发送
	/**
	 * Written only in async mode and only when not -1; any other value, including 0, is sent.
	 */
	protected int timing=-1;//定时参数，-1表示未设置
	/**
	 * Sent only when the destination type is Batch or Group; for other destinations it is kept but
	 * not written.
	 */
	private String taskId;//当目的号码是BATCH或者GROUP的时候，该属性表示对应的任务ID
	/**
	 * 0 counts as unset and the PushType header is left out.
	 */
	private int pushType;
	private String pushProperty;
	private String clientMsgId;
	private String submitTime;//消息提交时间
	
	
	
	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	public String getClientMsgId() {
		return clientMsgId;
	}

	public void setClientMsgId(String clientMsgId) {
		this.clientMsgId = clientMsgId;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public AoiMethod getType() {
		return messageType;
	}

	@Override
	public void validate() throws AOIProtocolException {
		// The base check runs first and rejects a missing dst or src, so the type checks below
		// cannot hit a null.
		super.validate();
        if(srcSP==null)
            throw new AOIProtocolException(StatusCode._401);
        // Gives 405 when the destination is an APPID, when the source is not an APPID, or when
        // transMod is outside 0..1; a missing srcSP has already given 401.
        if(this.dst.getType()==ClientNumberType.APPID
        		||this.src.getType()!=ClientNumberType.APPID
               || transMod <0 || transMod >1 )
            throw new AOIProtocolException(StatusCode._405);
	}

	@Override
	public void addHeader(StringBuilder sb)
	{
		// Always written with an "SPID=" prefix, which setValue strips again, so a round trip
		// keeps the bare id.
		appendKeyValue(sb, "SrcSP", "SPID="+srcSP);
		if(this.spName!=null)
			appendKeyValue(sb, "SPName", "SPName="+spName);
		if(this.taskId!=null&&(this.dst.getType()==ClientNumberType.Batch||this.dst.getType()==ClientNumberType.Group))
			appendKeyValue(sb, "TaskId", "TASKID="+taskId);
		// Cache and timing headers exist only in async mode (transMod 1).
		if(transMod==1)
		{
			// NeedCache is written even when false, because setValue rejects an async message that
			// lacks it.
			appendKeyValue(sb, "NeedCache", needCache?"YES":"NO");
			if(needCache&&expireTime>0)
				appendKeyValue(sb, "ExpireTime", String.valueOf(expireTime));
			if(timing!=-1)
				appendKeyValue(sb, "Timing", timing);
		}
		if(clientMsgId!=null)
			appendKeyValue(sb, "ClientMSGID", clientMsgId);
		if(this.pushType!=0)
			appendKeyValue(sb, "PushType", pushType);
		if(pushProperty!=null)
			appendKeyValue(sb, "PushProperty", pushProperty);
		if(submitTime!=null)
			appendKeyValue(sb, "SubmitTime", submitTime);
		
	}
	@Override
	public void setValue(Map map) throws AOIMessageException,
			AOIProtocolException
	{
		// The base runs first so that transMod is already parsed before the async-only checks
		// below.
		super.setValue(map);
		String srcSPValue=(String)map.get("SrcSP");
		if(srcSPValue!=null)
		{
			// indexOf must be greater than 0, so "SPID=123" becomes "123" but "=123", with '=' at
			// index 0, is kept whole.
			if(srcSPValue.indexOf("=")>0)
				srcSP=srcSPValue.substring(srcSPValue.indexOf("=")+1);
			else
				this.srcSP=srcSPValue;
		}
		String spNameValue=(String)map.get("SPName");
		if(spNameValue!=null)
		{
			if(spNameValue.indexOf("=")>0)
				spName=spNameValue.substring(spNameValue.indexOf("=")+1);
			else
				this.spName=spNameValue;
		}
		if(transMod==1)
		{
			// Only the presence of NeedACK is checked here, and a missing one gives 401; the base
			// setValue has already read its value.
			String needAckValue=(String)map.get("NeedACK");
			if(needAckValue==null)
				throw new AOIMessageException(this,StatusCode._401);
			String needCacheValue=(String)map.get("NeedCache");
			if(needCacheValue==null)
				throw new AOIMessageException(this,StatusCode._401);
			this.needCache=this.booleanJudge(needCacheValue);
			String expireTimeValue=(String)map.get("ExpireTime");
			if(expireTimeValue!=null)
				this.expireTime=Long.parseLong(expireTimeValue);

		}
		String taskIdValue=(String)map.get("TaskId");
		if(taskIdValue!=null)
		{
			if(taskIdValue.indexOf("=")>0)
				taskId=taskIdValue.substring(taskIdValue.indexOf("=")+1);
			else
				this.taskId=taskIdValue;
		}
		// Timing is read in either mode, but addHeader writes it back only in async mode.
		String timingValue=(String)map.get("Timing");
		if(timingValue!=null)
			this.timing=Integer.parseInt(timingValue);
		String pushTypeValue=(String)map.get("PushType");
		if(pushTypeValue!=null)
			this.pushType=Integer.parseInt(pushTypeValue);
		String pushPropertyValue=(String)map.get("PushProperty");
		if(pushPropertyValue!=null)
			this.pushProperty=pushPropertyValue;
		String clientMsgIdValue=(String)map.get("ClientMSGID");
		if(clientMsgIdValue!=null)
			this.clientMsgId=clientMsgIdValue;
		String submitTimeValue=(String)map.get("SubmitTime");
		if(submitTimeValue!=null)
			this.submitTime=submitTimeValue;

	}

	public String getSrcSP() {
		return srcSP;
	}

	public void setSrcSP(String srcSP) {
		this.srcSP = srcSP;
	}

	public String getSpName() {
		return spName;
	}

	public void setSpName(String spName) {
		this.spName = spName;
	}

	public boolean isNeedCache() {
		return needCache;
	}

	public void setNeedCache(boolean needCache) {
		this.needCache = needCache;
	}

	public int getTiming() {
		return timing;
	}

	public void setTiming(int timing) {
		this.timing = timing;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}

	public int getPushType() {
		return pushType;
	}

	public void setPushType(int pushType) {
		this.pushType = pushType;
	}

	public String getPushProperty() {
		return pushProperty;
	}

	public void setPushProperty(String pushProperty) {
		this.pushProperty = pushProperty;
	}

	/**
	 * Copies the fields through setters into a new instance; content, the client numbers and other
	 * references are shared, not duplicated.
	 */
	@Override
	public NOTI clone() {
		NOTI noti = new NOTI();

		noti.setContent(getContent());
		noti.setContentEncoding(getContentEncoding());
		noti.setContentLength(getContentLength());
		noti.setDst(getDst());
		noti.setDstAppid(getDstAppid());
		noti.setExpireTime(getExpireTime());
		noti.setMSEQ(getMSEQ());
		noti.setMsgId(getMsgId());
		noti.setNeedAck(isNeedAck());
		noti.setNeedCache(isNeedCache());
		noti.setSpName(getSpName());
		noti.setSrc(getSrc());
		noti.setSrcSP(this.srcSP);
		noti.setTaskId(getTaskId());
		noti.setTiming(getTiming());
		noti.setTransMod(getTransMod());
		noti.setPushType(getPushType());
		noti.setPushProperty(getPushProperty());
		noti.setClientMsgId(this.clientMsgId);
		noti.setSubmitTime(this.submitTime);

		return noti;
	}
}
