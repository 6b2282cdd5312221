package com.cmcc.aoe.processor;

import com.synolor.gegw.aoi.protocol.IAoiMessage;

/**
 * 协议消息处理接口
 */
public interface MessageProcessor {
	/**
	 * 处理收到的AOI协议消息，并返回响应消息（如果有的话）
	 * @param message 接收到的消息
	 * @return 响应消息/null
	 */
	public abstract IAoiMessage process(IAoiMessage message);
}
