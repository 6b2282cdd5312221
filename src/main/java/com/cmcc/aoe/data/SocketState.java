package com.cmcc.aoe.data;

/**
 * 
 * Socket 连接状态
 * 
 *
 */
public enum SocketState {
	
	/**
	 * Socket 正在连接
	 */
	AOE_SOCK_CONNETING,
	
	/**
	 * Socket 已经连接
	 */
	AOE_SOCK_CONNECTED,
	
	/**
	 * Socket 已经断开
	 */
	AOE_SOCK_DISCONNECTED;
}
