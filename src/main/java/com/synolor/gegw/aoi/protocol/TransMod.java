package com.synolor.gegw.aoi.protocol;

/**
 * 传送模式: 0 同步, 1 异步
 */
public enum TransMod {
	Sync, Async
}
