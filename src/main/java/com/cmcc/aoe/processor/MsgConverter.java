/*
 * Turns a queued AoeRequest into the gateway protocol message named by its type: REG for "reg" and
 * "uninstallApp", POST for "post", PSTA for "pushOn" and "pushOff", and LOG for "log". Each
 * message it builds carries task.seq as its MSEQ, which is how the reply handlers find the request
 * again in the receive queue. Types "install" and "uninstall", and any unmatched type, produce
 * null. buildUserAgent supplies the user-agent string sent with registrations.
 */
package com.cmcc.aoe.processor;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cmcc.aoe.config.SdkConstants;
import com.cmcc.aoe.data.AoiGatewayInfo;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.http.MobileKeyApi;
import com.cmcc.aoe.storage.AoeRequest;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SimUtil;
import com.synolor.gegw.aoi.protocol.ClientNumber;
import com.synolor.gegw.aoi.protocol.ClientNumber.ClientNumberType;
import com.synolor.gegw.aoi.protocol.IAoiMessage;
import com.synolor.gegw.aoi.protocol.LOG;
import com.synolor.gegw.aoi.protocol.POST;
import com.synolor.gegw.aoi.protocol.PSTA;
import com.synolor.gegw.aoi.protocol.REG;
import com.synolor.gegw.aoi.protocol.UserType;
import com.synolor.gegw.aoi.protocol.factory.RegFactory;
import com.synolor.gegw.aoi.protocol.factory.UserAgent;

import java.util.HashMap;

/**
 * 消息转化类，请求转换成消息
 */
public final class MsgConverter {

	/**
	 * TAG
	 */
	final String TAG = "MsgConverter";

	public MsgConverter() {
		super();
	}

	/**
	 * task.seq must parse as an int for every built message type, or Integer.parseInt throws
	 * NumberFormatException.
	 */
	@SuppressWarnings("deprecation")
	public static IAoiMessage buildMessage(AoeRequest task, Context context) {
		IAoiMessage message = null;
		String appId = task.appId;

		if ("reg".equals(task.type) || "uninstallApp".equals(task.type)) {
			
			Log.showTestInfo("MsgConverter", "conver=type:" + task.type);
			
			REG reg = null;
			String imsi = "";
			AoiGatewayInfo gatewayInfo = AoiPushSetting
					.readAoiGwInfo(context);
			// The IMSI comes from the stored gateway info. It stays empty when none is saved,
			// which selects the NoneNumber user type below.
			if (gatewayInfo != null) {
				imsi = AoiPushSetting.readAoiGwInfo(
						context).imsi;
			}
			
			Log.showTestInfo("MsgConverter", "===handinstall==" + context.getPackageName() + "," + task.type);
			
			reg = RegFactory.getClientToAoiGateway(
					AoiPushSetting.readLidFace(context,
							AoeUtil.checkAoeConfig(context), null), imsi,
					UserAgent.getUAfromString(buildUserAgent(context)));
			
			// With a supported SIM, the REG is marked Mobile and gets the IMSI read from SimUtil,
			// not the stored value used in this check.
			if (!TextUtils.isEmpty(imsi)
					&& SimUtil.isSupportedSim(imsi, context)) {
				reg.setIMSI("IMSI="
						+ SimUtil.getImsi(context));
				reg.setUserType(UserType.Mobile);
				
				// set mobilekey
                String mobileKey = AoiPushSetting.getMobileKey(context,	imsi);
                if (!TextUtils.isEmpty(mobileKey)) {
                	reg.setMobileKey(mobileKey);
                } else {
                	// With no stored mobile key, a fetch is started and this REG is sent without
                	// one.
                	MobileKeyApi.getInstance(context).fetchMobileKey();
                }
                
			} else {
				reg.setUserType(UserType.NoneNumber);
			}
			
			if ("reg".equals(task.type)) {
				Log.showTestInfo("MsgConverter", "======plusappid");
				// ACCEPTED is "+" plus the app id to register and "-" plus the app id to
				// unregister; for example, appId 123 gives "+123" or "-123".
				reg.setACCEPTED("+" + task.appId);
			} else {
				reg.setACCEPTED("-" + task.appId);
			}
			
			reg.setMSEQ(Integer.parseInt(task.seq));
			reg.setAPN(AoeUtil.getNetworkExtraInfo(context));
			message = reg;
		}
		
		else if ("post".equals(task.type)) {
			POST post = new POST();
			post.setDst(new ClientNumber(
					ClientNumberType.APPID, task.appId));
			Log.showTestInfo("MsgConverter", "handpost");
			boolean isPrivate = AoeUtil.checkAoeConfig(context);
			String lid = AoiPushSetting.readLidFace(
					context, isPrivate, null);
			post.setSrc(new ClientNumber(ClientNumberType.LID,
					lid));
			post.setDstAppid(task.appId);
			post.setMSEQ(Integer.parseInt(task.seq));
			post.setTransMod(1);
			byte[] content = task.content;
			// Null or empty content leaves both the content and its length unset.
			if (content != null && content.length > 0) {
				post.setContent(task.content);
				post.setContentLength(task.content.length);
			}
			message = post;
		}
		
		else if ("pushOn".equals(task.type) || "pushOff".equals(task.type)) {
			PSTA pushStatus = new PSTA();
			Log.showTestInfo("MsgConverter", "handPushstatus");
			boolean isPrivate = AoeUtil.checkAoeConfig(context);
			String lid = AoiPushSetting.readLidFace(
					context, isPrivate, null);
			ClientNumber id = new ClientNumber(ClientNumberType.LID, lid);
			HashMap<String, Boolean> dst = new HashMap<String, Boolean>();
			// The value is true for pushOn and false for pushOff, keyed by the request's app id.
			dst.put(appId, "pushOn".equals(task.type) ? true : false);
			pushStatus.setDst(dst);
			pushStatus.setMSEQ(Integer.parseInt(task.seq));
			pushStatus.setId(id);
			message = pushStatus;
		}
		
		else if ("install".equals(task.type)
				|| "uninstall".equals(task.type)) {
		}
		
		else if ("log".equals(task.type)) {
			LOG logMsg = new LOG();
			logMsg.setContent(task.content);
			// The full content is attached, but the declared length is capped at 2048; for
			// example, 3000 bytes of content carry length 2048.
			if (task.content.length >= 2048) {
				logMsg.setContentLength(2048);
			} else {
				logMsg.setContentLength(task.content.length);
			}
			logMsg.setLogType(1);
			logMsg.setMSEQ(Integer.parseInt(task.seq));
			message = logMsg;
		}
		
		return message;
	}

	/**
	 * Builds "AOIP=1.2.4;OS=...;DEV=...;SCREEN=W*H" from the platform constant, the device model
	 * and the screen size in pixels, for example SCREEN=1080*1920.
	 */
	public static String buildUserAgent(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int screenWidth = metrics.widthPixels;
        final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        StringBuffer s = new StringBuffer();
        s.append("AOIP=1.2.4;OS=" + SdkConstants.platform
        		+ ";DEV=" + AoeUtil.getDeviceModel()
        		+ ";SCREEN="
                + screenWidth + "*" + screenHeight);
        return s.toString();
    }
}
