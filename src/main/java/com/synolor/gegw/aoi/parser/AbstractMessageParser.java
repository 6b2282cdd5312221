package com.synolor.gegw.aoi.parser;

import com.synolor.gegw.aoi.exception.AOIMessageException;
import com.synolor.gegw.aoi.exception.AOIProtocolException;
import com.synolor.gegw.aoi.protocol.IAoiMessage;

/**
 * 消息解析器的基类
 */
public abstract class AbstractMessageParser {

	/**
	 * @return 一条完整的消息, 数据不足时返回null
	 */
	public abstract IAoiMessage getMessage() throws AOIMessageException, AOIProtocolException;
}
