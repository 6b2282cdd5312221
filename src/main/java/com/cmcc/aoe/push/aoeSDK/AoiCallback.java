package com.cmcc.aoe.push.aoeSDK;

/**
 *回调函数，App通过实现这个类进行接收推送服务的反馈 
 */
public interface AoiCallback {

	/**
	 * 推送服务初始化完成时回调该函数
	 * @param errorCode 返回AOEError类中的常量
	 * @param result 返回调用结果说明
	 * @see com.cmcc.aoe.data.AOEError
	 */
	public abstract void onInit(int errorCode, String result);

	/**
	 * 推送注销完成时回调该函数
	 * @param errorCode 返回AOEError类中的常量
	 * @see com.cmcc.aoe.data.AOEError
	 */
	public abstract void onUnregister(int errorCode);

	/**
	 * 上行数据发送完成时回调该函数
	 * @param errorCode 返回AOEError类中的常量
	 * @param dataUuid 返回调用时结果的uuid
	 * @see com.cmcc.aoe.data.AOEError
	 */
	public abstract void onPostData(int errorCode, byte[] dataUuid);

	/**
	 * 收到通知栏消息时回调该函数
	 * @param notifyId 通知栏消息的id
	 * @param jsonStr 这条消息的数据
	 */
	public abstract void onNotifyData(int notifyId, byte[] jsonStr);

	/**
	 * 设置推送状态完成时回调该函数
	 * @param errorCode 返回AOEError类中的常量
	 * @see com.cmcc.aoe.data.AOEError
	 */
	public abstract void onSetPushState(int errorCode);
	
	/**
	 * 设置标签完成时回调该函数
	 * @param errorCode 返回AOEError类中的常量
	 * @see com.cmcc.aoe.data.AOEError
	 */
	public abstract void onSetTags(int errorCode);
}
