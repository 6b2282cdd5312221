/*
 * Integer result codes passed to the push callbacks: zero means no error, the two positive values
 * report initialization progress, and each negative value names a separate failure.
 */
package com.cmcc.aoe.data;

/**
 * 本类描述了推送的返回值
 */
public class AOEError {

	/**
	 * 无错误
	 */
	public static final int AOE_ERROR_NONE = 0;
	
	/**
	 * 初始化推送服务时返回该值，表明当前正在初始化中。
	 */
	public static final int AOE_INITALIZING = 1;
	
	/**
	 * 初始化推送服务时返回该值，表明推送服务初始化成功。
	 */
	public static final int AOE_INITALIZED = 2;
	public static final int AOE_ERROR = -1;
	public static final int AOE_ERROR_NOT_SUPPORT = -2;
	public static final int AOE_ERROR_NO_NETWORK = -3;
	public static final int AOE_SERVICE_BIND_FAIL = -4;
	public static final int AOE_ERROR_POST_OVERFLOW = -5;
	public static final int AOE_ERROR_TIME_OUT = -6;
	public static final int AOE_ERROR_POST_TOO_LONG = -7;
	public static final int AOE_ERROR_NOT_INIT = -8;
}
