package com.cmcc.aoe.data;

import java.io.Serializable;

/**
 * 需要同步给服务器的消息状态, 随 com.aoe.action.INTERNAL_SYNC 广播的 "AOEInfo" 传递.
 */
public class MessageInfo implements Serializable {
	public String appId;
	public String taskId;
	public String msgId;
	/** 上报的状态码, 如 "09" */
	public String state;
}
