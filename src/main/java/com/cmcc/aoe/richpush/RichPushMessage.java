package com.cmcc.aoe.richpush;

import java.io.Serializable;

/**
 * 消息盒子中的一条富媒体消息, 详情页按 msgId 找本地html文件, 找不到时打开 url.
 */
public class RichPushMessage implements Serializable {
	public String msgId;
	public String url;
	public String title;
	/** 收到消息的时间, 毫秒 */
	public long time;
}
