package com.cmcc.aoe.sdk;

public class AOEMessageType {
	/**
	 * Application request to reg.
	 */
	public static final int AOE_MESSAGE_REG = 1;
    
	/**
	 * AOI response to REG.
	 */
	public static final int AOE_MESSAGE_REG_RSP = 2;
	
	/**
	 * PushService inform message arrived.
	 */
	public static final int AOE_MESSAGE_NOTIFY = 5;
	
	/**
	 * Application request to post msssage.
	 */

	public static final int AOE_MESSAGE_POST = 7;
	
	/**
	 * PushService response to Post.
	 */
	public static final int AOE_MESSAGE_POST_RSP = 8;

	
	public static final int AOE_MESSAGE_BIND_SERVICE = 0x15;
	
	public static final int AOE_MESSAGE_UNBIND_SERVICE = 0x16;
	
	public static final int AOE_MESSAGE_UNREG = 0x18;
	public static final int AOE_MESSAGE_UNREG_RSP = 0x19;
	public static final int AOE_MESSAGE_APP_REREG = 0x1e;
	public static final int AOE_MESSAGE_EVENT = 60;
	public static final int AOE_MESSAGE_EVENT_RSP = 63;
	public static final int AOE_MESSAGE_EVENT_STATE = 64;
	public static final int AOE_MESSAGE_EVENT_TICK = 65;
	public static final int AOE_MESSAGE_EVENT_FORSDKINNER_CHECK=22;
	public static final int AOE_MESSAGE_EVENT_FIND_MYTOKEN=66;	
}
