package com.cmcc.aoe.data;

/**
 * AOE模块的全局配置: 当前应用的包名, 由AOE广播接收器收到广播时设置.
 */
public final class AOEConfig {
	public static String packageName;
}
