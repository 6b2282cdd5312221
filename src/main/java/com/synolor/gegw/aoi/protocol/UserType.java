package com.synolor.gegw.aoi.protocol;

/**
 * 用户类型: 有号码(IMSI) 或 无号码
 */
public enum UserType {
	Mobile, NoneNumber
}
