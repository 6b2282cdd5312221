/*
 * Builds the login request for the auth service, carrying its whole payload in the Authorization
 * header rather than the body. The header is a comma-separated list of key=value fields: SIM and
 * device identifiers, a timestamp, a random message id and empty optional fields. Its last field
 * is an uppercased digest over the concatenated values plus a signing key. The body is empty and
 * the URL fixed, and HttpClient.execute sends it as a POST.
 */
package com.cmcc.aoe.http;

import android.content.Context;

import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.DigestUtil;
import com.cmcc.aoe.util.NetworkUtil;
import com.cmcc.aoe.util.SimUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class AuthRequest extends HttpRequest {

	private Context context;
	
	/**
	 *  构建认证请求
	 * @param context
	 */
	public AuthRequest(Context context) {
		this.context = context;
		String authType = "1"; // 鉴权类型 取值范围 1
		String smsKey = ""; // SMS密码
		String codeVersion = "1.0"; // 版本号
		String appVersion = "1.2.1"; // 应用版本号
		String sourceId = "33"; // 发送方ID
		String hsMobile = ""; // 发送方手机号码
		String imsi = SimUtil.getImsi(context); // 手机卡IMSI号
		String imei = AoeUtil.getDeviceId(context); // 手机IMEI号
		String brand = AoeUtil.getDeviceBrand(); // 手机厂商
		String model = AoeUtil.getDeviceModel(); // 手机型号
		String system = AoeUtil.getSdkVersion(); // 手机操作系统
		String clientType = "0"; // 此次登录终端类型 0:手机
		// Empty when formatting fails, because currentTimestamp swallows the exception and returns
		// "".
		String systemTime = currentTimestamp(); // 请求发送系统时间 "yyyyMMddHHmmssSSS"
		// A fresh random id per request, so two requests built in the same millisecond still sign
		// differently.
		String msgId = UUID.randomUUID().toString(); // 请求标识ID
		String networkType = NetworkUtil.getNetworkType(context); // 网络类型
		String signKey = "123456"; // 签名用的密钥
		
		String emptyValue = "";
		// Starts with the scheme and realm; each later field is appended with a leading comma.
		String authorization = "OMPAUTH realm=\"OMP\"";
		try {
			authorization += "," + "authtype=" + authType;
			// Only smskey, hsmobile, mobilebrand and mobilemodel are URL-encoded, so a brand of
			// "Sony Ericsson" is sent as "Sony+Ericsson". The other values go in raw.
			authorization += "," + "smskey=" + URLEncoder.encode(smsKey, "utf-8");
			authorization += "," + "codever=" + codeVersion;
			authorization += "," + "appver=" + appVersion;
			authorization += "," + "sourceid=" + sourceId;
			authorization += "," + "hsmobile=" + URLEncoder.encode(hsMobile, "utf-8");
			authorization += "," + "imsi=" + imsi;
			authorization += "," + "imei=" + imei;
			authorization += "," + "mobilebrand=" + URLEncoder.encode(brand, "utf-8");
			authorization += "," + "mobilemodel=" + URLEncoder.encode(model, "utf-8");
			authorization += "," + "mobilesystem=" + system;
			authorization += "," + "clienttype=" + clientType;
			authorization += "," + "systemtime=" + systemTime;
			authorization += "," + "msgid=" + msgId;
			authorization += "," + "networktype=" + networkType;
			authorization += "," + "appname=" + emptyValue; // 非必选
			authorization += "," + "appsign=" + emptyValue; // 非必选
			authorization += "," + "expandparams=" + emptyValue; // 非必选
			StringBuilder signSource = new StringBuilder();
			// The signed string joins the raw, unencoded values with no separators, in this fixed
			// order. It leaves out smsKey, hsMobile and the optional fields, so changing the order
			// or the set of fields changes the code.
			signSource.append(authType).append(codeVersion).append(appVersion).append(sourceId).append(imsi).append(imei).append(brand).append(model)
					.append(system).append(clientType).append(systemTime).append(msgId).append(networkType).append(signKey);
			String code = DigestUtil.digest(signSource.toString());
			code = code.toUpperCase();
			authorization += "," + "code=" + code;
			// Only reached when every encode succeeds; "utf-8" is a charset every Java runtime
			// must support.
			headers.put("Authorization", authorization);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		// Set outside the try so the URL is assigned even if building the header failed.
		url = "http://www.cmpassport.com/openapi/authlogin";
	}

	@Override
	public String getBody() {
		// Empty, so HttpClient writes a zero-length POST body.
		return "";
	}

    private static String currentTimestamp() {
    	String result = "";
		try {
			Date today = new Date(System.currentTimeMillis());
			// Gives 17 digits, made of a 4-digit year, then month, day, 24-hour hour, minute and
			// second, then milliseconds, in the default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			result = dateFormat.format(today);
		} catch (Exception e) {
			e.printStackTrace();
		} 
    	return result;
    }

}
