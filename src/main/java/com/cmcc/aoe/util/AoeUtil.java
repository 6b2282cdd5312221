/*
 * Static helpers for finding, starting, waking and stopping the copies of the push service that
 * several installed apps may carry. Installed copies are found by querying services that answer
 * the com.cmcc.aoe.AOEService.Register action. Each one becomes an AoeAppInfo holding an app id
 * cut from the parentheses of its appid_with_aoe meta-data, a version and its APK file time.
 * syncAllApps passes that list to AoeInstalledAppFinder, whose getApps results then drive
 * startHighPriorityAoeService and the rebind broadcasts. Running copies are found through
 * ActivityManager by the class name com.cmcc.aoe.AoeService, and only those whose Register service
 * is exported count as public. Other helpers read this app's meta-data and device values, format
 * dates with cached per-thread formatters, and send control broadcasts or a data SMS.
 */
package com.cmcc.aoe.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.aoe.AoeService;
import com.cmcc.aoe.BindAoeService;
import com.cmcc.aoe.config.ReportConstants;
import com.cmcc.aoe.config.SdkConstants;
import com.cmcc.aoe.data.AoiPushSetting;
import com.cmcc.aoe.storage.AoeAppInfo;
import com.cmcc.aoe.storage.AoeInstalledAppFinder;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class AoeUtil {

	/**
	 * 功 能: 拉活应用. <br>
	 * 
	 * @param context
	 * @param packName
	 * @param className
	 */
	public static void startServiceClass(Context context, String packName, String className) {
		// The explicit component set here is kept by startAoeService, which only fills in the
		// default service class when the intent has no component; an empty packName makes it throw
		// RuntimeException.
		Intent intent = new Intent();
		intent.setClassName(packName, className);
		startAoeService(context, intent, packName);
	}

	/**
	 * Returns true once startService has returned without throwing, and false if it threw. A null
	 * intent is replaced, so callers can pass null to start packageName's com.cmcc.aoe.AoeService;
	 * for example, (ctx, null, "a.b") starts a.b/com.cmcc.aoe.AoeService. An empty package name is
	 * rejected with RuntimeException before the try block, so it reaches the caller instead of
	 * producing false.
	 */
	private static boolean startAoeService(Context context, Intent intent, String packageName) {
		if (intent == null) {
			intent = new Intent();
		}

		if (!TextUtils.isEmpty(packageName)) {
			intent.setPackage(packageName);
		} else {
			Log.e("Util", "startService error：pkg null");
			throw new RuntimeException("pack  must set");
		}

		Log.d("Util", "startService packageName=" + packageName);
		try {

			if (TextUtils.isEmpty(packageName)) {
				return false;
			}
			// 直接激活services, 或调用方指定的类
			if (intent.getComponent() == null) {
				intent.setClassName(packageName, "com.cmcc.aoe.AoeService");
			}
			context.startService(intent);

			return true;
		} catch (Exception e) {
			Log.e("Util", "START SERVICE E: " + e);
			Log.showTestInfo("Util", "======startser error: " + e);
			return false;
		}
	}

	/**
	 * Implicit broadcast with no package set, so any receiver registered for the action may get
	 * it; only the rebind action gets the REBIND extra, matching what sendRebindBroadcast puts.
	 * Exceptions, including NullPointerException from a null action, are printed and swallowed.
	 */
	private static void sendActionBroadcast(Context context, String action) {
		try {
			Intent intent = new Intent();
			intent.setAction(action);
			if (action.equals("com.aoe.action.WAKEUP_APP_REBIND")) {
				Log.showTestInfo("Util", "Send ReBind Broadcast");
				intent.putExtra("REBIND", "FORCE_APP_REBIND");
			}
			Log.showTestInfo("Util", "Send ReBind Broadcast" + action);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Targets one package and, on API 12 and later, includes stopped packages, so an app that was
	 * force-stopped or never launched can still receive the rebind. debug_from records the sender
	 * and the from tag, e.g. "x.y,m=util#".
	 */
	public static void sendRebindBroadcast(Context context, String pkg, String from) {

		Intent intent = new Intent("com.aoe.action.WAKEUP_APP_REBIND");
		intent.putExtra("REBIND", "FORCE_APP_REBIND");
		intent.putExtra("debug_from", context.getPackageName() + ",m=" + from);
		intent.setPackage(pkg);
		Log.showTestInfo("Util", "send rebind:" + pkg);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		context.sendBroadcast(intent);
	}

	// 增加自动停止逻辑 停止客户端SDK

	public static void sendCloseBroadcast(Context context, String pkg, List list, String from) {
		// pid stays null when list is empty, so receivers get a null pidarray extra rather than an
		// empty array. Every element must be a ProcessInfo or the cast throws ClassCastException,
		// and a null list throws NullPointerException.
		int[] pid = null;
		boolean isNeedCheckPid = (list.size() > 0);
		if (isNeedCheckPid) {
			pid = new int[list.size()];
			int size = list.size();
			for (int i = 0; i < size; i++) {
				pid[i] = ((ProcessInfo) list.get(i)).pid;
			}

		}

		Intent intent = new Intent("com.aoe.action.TO_CLOSE_AOE");
		intent.putExtra("pidarray", pid);
		intent.putExtra("debug_from", context.getPackageName() + ",m=close," + from);
		intent.setPackage(pkg);
		// addIncludeStoppedFlag replaces any flags already on the intent with
		// FLAG_INCLUDE_STOPPED_PACKAGES on API 12 and later.
		addIncludeStoppedFlag(intent);
		Log.showTestInfo("Util", "send rebind:" + pkg);
		context.sendBroadcast(intent);

	}

	/**
	 * First routes action through sendKeepAliveAction with from "service", which starts a service
	 * only when no public AoeService is running or this app hosts it. Then each app returned by
	 * getApps(false) gets a forced rebind broadcast tagged util#.
	 */
	public static void wakeAoeServices(Context context, String action) {

		sendKeepAliveAction(context, action, "service");
		AoeInstalledAppFinder finder = AoeInstalledAppFinder.getInstance(context);
		// 首先获取其他已安装的 AppService
		List<AoeAppInfo> pukServices = finder.getApps(false);
		for (int i = 0; i < pukServices.size(); i++) {
			// 发送广播给各个应用服务
			sendRebindBroadcast(context, pukServices.get(i).packageName, "util#");
		}

	}

	/**
	 * 功 能: 获取当前网络的附加信息, 无网络或无附加信息时返回 wifi. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String getNetworkExtraInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return "wifi";
		} else {
			String net = networkInfo.getExtraInfo();
			if (net == null) {
				net = "wifi";
			}
			return net;
		}
	}

	/**
	 * 功 能: 获取当前应用包名. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String getCurrentPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * 功 能: 获取应用ID信息. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppId(Context context) {
		// The meta-data value must wrap the id in parentheses and end right after the closing one:
		// for "aoe(12345)" the cut runs from after "(" up to the last character, giving "12345".
		// Without "(" the index becomes 0, so "12345)" still gives "12345". A missing Bundle or
		// key throws inside the try, and null is returned.
		String s = null;
		try {
			s = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("appid_with_aoe");

			s = s.substring(s.indexOf("(") + 1, s.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * 功 能: 读取 umc_and_aoe 配置是否为 y. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isUmcAndAoe(Context context) {
		// The comparison ignores case, so "Y" counts as well; a missing key, missing meta-data or
		// failed lookup leaves s null and gives false.
		String s = null;
		try {
			s = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("umc_and_aoe");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "y".equalsIgnoreCase(s);

	}

	/**
	 * 功 能: 获取客户端回调的action. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String getAoiCallback(Context context) {
		// Returns the raw meta-data string unparsed, or null when the key or the meta-data Bundle
		// is absent.
		String s = null;
		try {
			s = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("aoicallback");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 功 能: 获取客户端回调的action. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String getAoiSecondCallback(Context context) {
		// Same lookup as getAoiCallback but under the aoi_second_callback key, giving null on any
		// failure.
		String s = null;
		try {
			s = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("aoi_second_callback");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 功 能: 获取网络变化. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String getAoeNetworkState(Context context) {
		// Returns aoe_network_state from this app's manifest meta-data as stored, or null if it is
		// absent.
		String s = null;
		try {
			s = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("aoe_network_state");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 功 能: 获取aoeService的包名和配置以及信息. <br>
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static AoeAppInfo resolveAoeServiceInfo(Context context, String packageName) {
		// Returns null when the package has no appid_with_aoe meta-data. It also returns null when
		// any step throws, such as a missing package, missing meta-data, or no Register service in
		// that package, because result is then null and reading its fields throws. The version
		// comes from the signature-gated AoeVer class first, then from the service's
		// service_version meta-data, then "1.0.0".
		AoeAppInfo appInfo = null;
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			String appid = app.metaData.getString("appid_with_aoe");
			if (appid != null) {
				Intent i = new Intent("com.cmcc.aoe.AOEService.Register");
				// AOEService#Register
				i.setPackage(packageName);
				ResolveInfo result = pm.resolveService(i, PackageManager.GET_META_DATA);
				appid = appid.substring(appid.indexOf("(") + 1, appid.length() - 1);
				// A failure while reading service_version is ignored, so the version can fall back
				// to "1.0.0" below; a service whose AoeVer cannot be read and that declares 1.2.4
				// ends up with "1.2.4".
				Object veris = null;
				try {
					veris = result.serviceInfo.metaData.get("service_version");
				} catch (Exception e) {
				}

				String verisStr;
				verisStr = readAoeVersion(context, result.serviceInfo);

				if (verisStr == null) {
					if (veris == null) {
						verisStr = "1.0.0";
					} else {
						verisStr = String.valueOf(veris);
					}
					Log.showTestInfo("Util", "veris:" + verisStr);
				}
				String aoeClass = result.serviceInfo.name;
				// apkTime is the APK file's modification time in epoch milliseconds, as text.
				String apkTime = String.valueOf(getApkLastModified(app));
				appInfo = new AoeAppInfo();
				appInfo.appId = appid;
				appInfo.version = verisStr;
				appInfo.packageName = packageName;
				appInfo.serviceName = aoeClass;
				appInfo.apkTime = apkTime;
			}
		} catch (Exception e) {

			return null;
		}
		return appInfo;
	}

	/**
	 * 功 能: 获取appid 对应的packageName. <br>
	 * 
	 * @param context
	 * @param appId
	 * @return
	 */

	public static String findPackageByAppId(Context context, String appId) {
		// Scans the Register services of all packages and returns the package of the first one
		// whose parsed appid_with_aoe equals appId, or null if none does. Entries lacking
		// serviceInfo, applicationInfo or meta-data are skipped. An entry without the key keeps
		// aid as "", so it only matches an empty appId; a null appId throws NullPointerException.
		String name = null;
		Intent intent = new Intent("com.cmcc.aoe.AOEService.Register");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == null)
				continue;
			if (list.get(i).serviceInfo == null)
				continue;
			if (list.get(i).serviceInfo.applicationInfo == null)
				continue;
			if (list.get(i).serviceInfo.applicationInfo.metaData == null)
				continue;
			String aid = "";
			Bundle bundle = list.get(i).serviceInfo.applicationInfo.metaData;
			if (bundle.getString("appid_with_aoe") != null) {
				aid = bundle.getString("appid_with_aoe");
				aid = aid.substring(aid.indexOf("(") + 1, aid.length() - 1);
			}

			String pkg = list.get(i).serviceInfo.applicationInfo.packageName;
			if (appId.equals(aid)) {
				name = pkg;
				break;
			}

		}
		return name;
	}

	/**
	 * 功 能: 获取AOE版本号. <br>
	 * 
	 * @return
	 */
	public static String getSdkVersion() {
		return SdkConstants.platform;
	}

	/**
	 * 功 能: 获取设备模型. <br>
	 * 
	 * @return
	 */
	public static String getDeviceModel() {
		return android.os.Build.MODEL;
	}

	/**
	 * 功 能: 获取设备品牌. <br>
	 * 
	 * @return
	 */
	public static String getDeviceBrand() {
		return android.os.Build.BRAND;
	}

	/**
	 * 功 能: 获取设备的辨别号. <br>
	 * 
	 * @return
	 */

	public static String getDeviceId(Context context) {
		// Returns "" rather than null when the telephony service is absent, the id is null, or the
		// call throws, for example a SecurityException when the phone-state permission is missing.
		String deviceId = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getDeviceId() != null) {
				String id = tm.getDeviceId();
				if (id != null) {
					deviceId = id;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deviceId;

	}

	// 发送短信闪 联网
	public static void sendSmsToGateway(Context context, String sms) {
		// Sends sms as the payload of a binary data message to port 0 of the number that
		// AoiPushSetting.readDnsSMS stores, or of the built-in default when none is stored. It
		// only sends when the network operator code starts with 460. Otherwise, or when
		// sendDataMessage fails, a plain Exception is thrown.
		try {
			String number = AoiPushSetting.readDnsSMS(context);
			if (number == null) {
				String defaultNumber;
				switch (ReportConstants.serverType) {
				case 1:
					defaultNumber = "10650000";
					break;
				case 2:
					defaultNumber = "10650000";
					break;
				case 3:
					defaultNumber = "10650000";
					break;
				default:
					defaultNumber = "10650000";
					break;
				}
				number = defaultNumber;
			}
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getNetworkOperator() != null
					&& (telephonyManager.getNetworkOperator().startsWith("460"))) {
				SmsManager smsManager = SmsManager.getDefault();
				try {
					// Null sent and delivery intents mean no callback reports the outcome;
					// getBytes uses the platform default charset.
					smsManager.sendDataMessage(number, null, (short) 0, sms.getBytes(), null, null);
					Log.showTestInfo("SmsUtil", "sendDataMessage:" + sms);

				} catch (Exception e) {
					throw new Exception();
				}
				Log.showTestInfo("Util", "Send  to Number is:" + number);
				Log.showTestInfo("Util", "Send  SMS to SMS Gateway:" + sms);
			} else {
				throw new Exception();
			}

		} catch (Throwable t) {
			// 受检异常不声明, 原样抛给调用方
			throw sneakyThrow(t);
		}

	}

	/**
	 * 功 能: 获取所有第二个appid 拼成的字符串. <br>
	 * 
	 * @return
	 */
	public static String getSecondAppIds(Context context) {

		// Builds a list in which every id is followed by a comma; for example, apps with second
		// ids "(7)" and "(9)" give "7,9,", and the result is "" when none qualify. A package is
		// skipped when it has no meta-data, has no appid_with_aoe_second, or when that raw value
		// equals its appid_with_aoe; the comparison happens before the parentheses are stripped.
		Intent intent = new Intent("com.cmcc.aoe.AOEService.Register");
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
		String appIds = "";
		for (int i = 0; i < list.size(); i++) {
			Bundle bundle = list.get(i).serviceInfo.applicationInfo.metaData;
			if (bundle == null)
				continue;
			String aid = bundle.getString("appid_with_aoe_second");
			String firstId = bundle.getString("appid_with_aoe");
			if (aid == null)
				continue;
			if (aid.equals(firstId))
				continue;
			aid = aid.substring(aid.indexOf("(") + 1, aid.length() - 1);
			appIds = appIds + aid + ",";
		}
		return appIds;
	}

	/**
	 * 功 能: 根据第二个appid 获取对应的appid. <br>
	 * 
	 * @return
	 */
	public static String getAppIdBySecondAppId(String secmetaAppId, Context context) {

		// Returns the parsed first app id of the first Register service whose parsed second id
		// equals secmetaAppId, or null when none matches. A match whose app lacks appid_with_aoe
		// also gives null.
		List<ResolveInfo> list = queryAoeServices(context);
		String aid;
		for (int i = 0; i < list.size(); i++) {
			Bundle bundle = list.get(i).serviceInfo.applicationInfo.metaData;
			if (bundle == null)
				continue;
			aid = bundle.getString("appid_with_aoe_second");
			if (aid == null)
				continue;
			aid = aid.substring(aid.indexOf("(") + 1, aid.length() - 1);
			if (secmetaAppId.equals(aid)) {
				String firstappId = bundle.getString("appid_with_aoe");
				if (firstappId != null) {
					firstappId = firstappId.substring(firstappId.indexOf("(") + 1, firstappId.length() - 1);
				}
				return firstappId;
			}
		}
		return null;
	}

	/**
	 * Returns an empty list instead of propagating when the query throws, so callers can iterate
	 * without a null check.
	 */
	private static List queryAoeServices(Context context) {
		List list = new ArrayList();
		try {
			PackageManager pm = context.getPackageManager();
			Intent i = new Intent("com.cmcc.aoe.AOEService.Register"); // AOEService#Register
			return pm.queryIntentServices(i, PackageManager.GET_META_DATA);

		} catch (Exception e) {
			return list;
		}
	}

	/**
	 * Same query as queryAoeServices, limited to pkg; the failure message is logged before the
	 * empty list is returned.
	 */
	private static List queryAoeServicesInPackage(Context context, String pkg) {
		List list = new ArrayList();

		try {
			PackageManager pm = context.getPackageManager();
			Intent i = new Intent("com.cmcc.aoe.AOEService.Register"); // AOEService#Register
			i.setPackage(pkg);
			return pm.queryIntentServices(i, PackageManager.GET_META_DATA);

		} catch (Exception e) {
			e.printStackTrace();
			Log.showTestInfo("Util", " query config errr:" + e.getMessage());
			return list;
		}
	}

	/**
	 * Returns pkg's first Register service, or null with a warning log when pkg declares none;
	 * callers read null as not public.
	 */
	private static ResolveInfo getFirstAoeServiceInfo(Context context, String pkg) {
		List list = queryAoeServicesInPackage(context, pkg);
		if (list.size() > 0) {
			return (ResolveInfo) list.get(0);
		} else {
			Log.showTestInfo("Util", "=====warn config=========");
		}
		return null;
	}

	/**
	 * Synchronized on the AoeUtil class, so two threads cannot rebuild and hand over the list at
	 * the same time. The getInstance call comes before the static syncApps call, and its result is
	 * not used.
	 */
	public synchronized static void syncAllApps(Context context) {
		Log.showTestInfo("Util", "======syncallap");
		List list = buildServiceList(context);
		AoeInstalledAppFinder.getInstance(context);
		AoeInstalledAppFinder.syncApps(list);

	}

	/**
	 * Checks every Register service this app declares. Any service whose service_version is not
	 * exactly "1.2.4" throws RuntimeException, including a missing version, which reads as
	 * "1.0.0"; finding no service throws as well. The return value reflects only the exported flag
	 * of the last entry examined: true when it is not exported, false when it is.
	 */
	public static boolean checkAoeConfig(Context context) {
		List list = queryAoeServicesInPackage(context, context.getPackageName());
		boolean serviceFound = false;
		boolean exported = false;

		for (ResolveInfo result : (List<ResolveInfo>) list) {
			if (result == null)
				continue;
			if (result.serviceInfo == null)
				continue;
			if (result.serviceInfo.applicationInfo == null)
				continue;
			if (result.serviceInfo.applicationInfo.metaData == null)
				continue;
			exported = result.serviceInfo.exported;
			String ver = readServiceVersion(result);

			if (!"1.2.4".equals(ver)) {
				throw new RuntimeException(" app version 配置不一致！！！请检查service_version在AndroidManifest中的配置");
			}
			serviceFound = true;
		}

		if (serviceFound == false) {
			throw new RuntimeException(context.getPackageName() + "应用中没有检测到aoeservice!请检查");
		}
		if (!exported) {

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns each Register service on the device into an AoeAppInfo. privateFlag is "1" for a
	 * non-exported service and "0" for an exported one. appId is parsed from the parentheses, or
	 * "" when absent. apkTime comes from the APK file, or is the current time when the package
	 * lookup fails. The version comes from readAoeVersion, then service_version, then "1.0.0".
	 * Null or incomplete entries are skipped.
	 */
	private static List buildServiceList(Context context) {
		PackageManager pm = context.getPackageManager();
		List services = queryAoeServices(context);
		LinkedList<AoeAppInfo> list = new LinkedList<AoeAppInfo>();
		for (Object obj : services) {
			ResolveInfo result = (ResolveInfo) obj;
			AoeAppInfo info = new AoeAppInfo();

			if (result == null)
				continue;
			if (result.serviceInfo == null)
				continue;
			if (result.serviceInfo.applicationInfo == null)
				continue;
			if (result.serviceInfo.applicationInfo.metaData == null)
				continue;
			boolean exported = result.serviceInfo.exported;
			// 区分权限
			if (!exported) {
				Log.showTestInfo("Util", "====privateaoe======" + result.serviceInfo.packageName);
				info.privateFlag = "1";
			} else {
				info.privateFlag = "0";
			}
			// 读取配置
			Bundle bundle = result.serviceInfo.applicationInfo.metaData;
			String aid = "";
			if (bundle.getString("appid_with_aoe") != null) {
				aid = bundle.getString("appid_with_aoe");
				aid = aid.substring(aid.indexOf("(") + 1, aid.length() - 1);
			}
			info.appId = aid;
			String pkgapk = result.serviceInfo.packageName;
			info.packageName = pkgapk;

			ApplicationInfo app;
			try {
				app = pm.getApplicationInfo(pkgapk, PackageManager.GET_META_DATA);
				String apkTime = String.valueOf(getApkLastModified(app));
				info.apkTime = apkTime;
			} catch (NameNotFoundException e) {
				info.apkTime = String.valueOf(System.currentTimeMillis());
			}
			info.serviceName = result.serviceInfo.name;
			String ver = null;

			ver = readAoeVersion(context, result.serviceInfo);

			if (TextUtils.isEmpty(ver)) {
				ver = readServiceVersion(result);
			}
			info.version = ver;

			list.add(info);

		}
		return list;
	}

	/**
	 * Loads com.cmcc.aoe.AoeVer from the other package's APK, creates it through its no-argument
	 * constructor and reads its Version field as text, even when the field is private; for Version
	 * = 125 the result is "125". Any failure to load, construct or read gives null, so callers
	 * fall back to meta-data.
	 */
	private static String readAoeVersion(Context context, ServiceInfo serviceInfo) {
		String verisStr = null;
		// Another app's code is loaded and run here only when it is signed as this app is; the
		// others' versions come from their meta-data.
		if (context.getPackageManager().checkSignatures(context.getPackageName(),
				serviceInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
			return null;
		}
		try {
			String packageDir = serviceInfo.applicationInfo.sourceDir;

			String dalvikPath = context.getApplicationInfo().dataDir;
			// The parent is the loader of the framework ServiceInfo class, not this app's loader,
			// so AoeVer resolves from the other APK rather than from this app's own copy; this
			// app's data directory serves as the native library path.
			PathClassLoader loader = new PathClassLoader(packageDir, dalvikPath, serviceInfo.getClass()
					.getClassLoader());
			Class cls = loader.loadClass("com.cmcc.aoe.AoeVer");
			Object aoeVer = cls.newInstance();
			Field versionClassField = cls.getDeclaredField("Version");
			versionClassField.setAccessible(true);
			verisStr = "" + versionClassField.get(aoeVer);
			Log.d("Util", "loadVerClass ok");
		} catch (Exception e) {
			verisStr = null;
			e.printStackTrace();
		}
		return verisStr;
	}

	/**
	 * Returns an expiry 30 seconds from now in epoch milliseconds; a clock reading of 1000 gives
	 * "31000".
	 */
	public static String getExpireTime() {
		return String.valueOf(System.currentTimeMillis() + 30000L);
	}

	public static String getCurrentTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	private static long getApkLastModified(ApplicationInfo app) {
		String apkPath = app.sourceDir;
		File file = new File(apkPath);
		return file.lastModified();
	}

	/**
	 * Has three outcomes: the icon resource id of the package the finder holds for appId (0 if
	 * that app sets no icon), -1 when the package lookup throws, and 0 when the finder knows no
	 * app for appId. GET_UNINSTALLED_PACKAGES lets the lookup also find packages that were removed
	 * but kept their data.
	 */
	public static int getAoeIconRes(Context context, String appId) {

		AoeAppInfo appInfo = AoeInstalledAppFinder.getInstance(context).getAppInfo(appId);
		if (appInfo != null) {
			String packageName = appInfo.packageName;
			PackageManager pm = context.getPackageManager();
			try {
				ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
				return applicationInfo.icon;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Checks whether this app's own package holds permissionName; any exception gives false.
	 */
	static boolean hasPermission(Context context, String permissionName) {

		boolean has = false;
		try {
			PackageManager pkgManager = context.getPackageManager();
			int i = pkgManager.checkPermission(permissionName, context.getPackageName());
			if (i == PackageManager.PERMISSION_GRANTED) {
				has = true;
			} else {
				has = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return has;
	}

	/**
	 * Guards only the creation of cache entries in getDateFormat; reads go through the
	 * ConcurrentHashMap without it.
	 */
	private static final Object lock = new Object();

	/**
	 * Maps each pattern to a ThreadLocal that gives each thread its own SimpleDateFormat, because
	 * one instance carries mutable parse and format state. Entries are never removed, so there is
	 * one per distinct pattern.
	 */
	private static final ConcurrentHashMap dateFormatCache = new ConcurrentHashMap();

	/**
	 * Double-checked lookup: the second get inside the lock means that two threads which both
	 * missed still store only one ThreadLocal per pattern.
	 */
	private static SimpleDateFormat getDateFormat(String pattern) {
		ThreadLocal localFormat = (ThreadLocal) dateFormatCache.get(pattern);
		if (localFormat == null) {
			synchronized (lock) {
				localFormat = (ThreadLocal) dateFormatCache.get(pattern);
				if (localFormat == null) {
					localFormat = new SimpleDateFormatThreadLocal(pattern);
					dateFormatCache.put(pattern, localFormat);
				}

			}
		}
		return (SimpleDateFormat) localFormat.get();
	}

	/**
	 * A null pattern throws NullPointerException from the ConcurrentHashMap lookup, before any
	 * formatting happens.
	 */
	public static String formatDate(Date date, String pattern) {

		SimpleDateFormat formatter = getDateFormat(pattern);
		return formatter.format(date);
	}

	/**
	 * 功 能: 同步已安装的AOE应用并启动优先级最高的AoeService, 返回其包名. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String startHighPriorityAoeService(Context context) {
		// Works in two phases. First it scans up to 200 running services for a
		// com.cmcc.aoe.AoeService whose package declares an exported Register service. Then it
		// resyncs the installed list and starts the AoeService of the first app from
		// getApps(true). When that list is non-empty, its package replaces the one found in the
		// scan. So the scanned package is returned only when the list is empty, and "" when
		// neither phase finds one.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(200);
		String findService = "";
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (info.service.getClassName().equals("com.cmcc.aoe.AoeService")) {
				String pkg = info.service.getPackageName();
				ResolveInfo first = getFirstAoeServiceInfo(context, pkg);
				// A package counts as public only when its first Register service is exported;
				// private ones are logged and the scan continues.
				boolean isPrivilegeProcess = first != null && first.serviceInfo.exported;
				if (isPrivilegeProcess) {
					// 私有不参与传递。
					findService = pkg;
					Log.d("Util", "getAndStartHighAoeService packageName=" + pkg);
					break;
				} else {
					Log.d("Util", "===privateaoe===" + pkg);

				}
			}
		}
		Log.d("Util", "findservice:" + findService);
		syncAllApps(context);
		AoeInstalledAppFinder finder = AoeInstalledAppFinder.getInstance(context);
		List<AoeAppInfo> pukServices = finder.getApps(true);
		if (pukServices.size() > 0) {
			AoeAppInfo service = pukServices.get(0);
			String pkg = service.packageName;
			boolean isStarted = false;

			// startAoeService returns false only when startService throws, so a service that
			// starts and then fails is still reported as found.
			isStarted = startAoeService(context, null, pkg);

			if (isStarted) {
				findService = service.packageName;
			} else {
				Log.showTestInfo("Util", "===warn startfailwhy???======" + pkg);
				findService = context.getPackageName();
				// The result of this fallback start is ignored, so findService names this package
				// even if the start also fails.
				startAoeService(context, null, findService);
			}
			Log.showTestInfo("Util", "=====client=" + findService);
		} else {
			Log.showTestInfo("Util", "==error==list null==");
		}
		Log.showTestInfo("Util", "===getAndStartHighAoeService====== " + findService);
		return findService;
	}

	/**
	 * 功 能: 获取正在运行的公开AoeService所在的包名. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String getRunningServicePackage(Context context) {
		// Starts a RunningServiceChecker thread on every call before scanning, so each
		// sendKeepAliveAction also starts one. Returns the package of the first running
		// com.cmcc.aoe.AoeService whose package declares an exported Register service, or null
		// when none runs or all are private.
		runAoeInBackground(context);
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(200);
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (info.service.getClassName().equals("com.cmcc.aoe.AoeService")) {
				String pkg = info.service.getPackageName();
				ResolveInfo first = getFirstAoeServiceInfo(context, pkg);
				boolean isPrivilegeProcess = first != null && first.serviceInfo.exported;
				if (isPrivilegeProcess) {
					Log.e("Util", "getRunningServicePackage-->" + info.service.getPackageName());
					return pkg;
				}
			}
		}
		return null;
	}

	public static void runAoeInBackground(Context context) {
		Log.showTestInfo("Util", "runaoe out:");
		new Thread(new RunningServiceChecker(context)).start();
	}

	/**
	 * Collects the packages running com.cmcc.aoe.AoeService among up to 200 running services, then
	 * removes each package that getApps(false) returns. List.remove(Object) deletes only the first
	 * equal element, so a package listed twice would still appear once.
	 */
	public static List findRunningAoeServices(Context context) {
		Log.showTestInfo("Util", "findAllRunPukAoeService:");
		List result = new ArrayList();
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(200);
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (info.service.getClassName().equals("com.cmcc.aoe.AoeService")) {
				String pkg = info.service.getPackageName();
				result.add(pkg);
			}
		}
		// 排除配置的
		AoeInstalledAppFinder finder = AoeInstalledAppFinder.getInstance(context);
		// 首先获取其他已安装的 AppService
		List<AoeAppInfo> pukServices = finder.getApps(false);

		for (int i = 0; i < pukServices.size(); i++) {
			AoeAppInfo info = pukServices.get(i);
			result.remove(info.packageName);
		}

		return result;
	}

	/**
	 * Picks the handler for action from the running public AoeService package. When none is
	 * running, this app's BindAoeService is started. When this app runs it, the action goes to a
	 * started AoeService if from is "service", and out as an implicit broadcast otherwise. When
	 * another app runs it, "service" sends nothing and any other value sends the broadcast.
	 * Returns null on every path and swallows exceptions.
	 */
	private static String sendKeepAliveAction(Context context, String action, String from) {

		String pkg = getRunningServicePackage(context);
		Log.showTestInfo("Util", "sendActionFromKeepAlive action:" + action + ",runningpk is " + pkg + ",cur:"
				+ context.getPackageName());
		try {
			if (TextUtils.isEmpty(pkg)) {
				Log.showTestInfo("Util", "sendActionFromKeepAlive === pk null");
				// 用于拉活
				// 直接使用service 的方式拉活
				Intent i = new Intent(context, BindAoeService.class);
				context.startService(i);
				Log.showTestInfo("Util", "sendActionFromKeepAlive" + " start ");

			} else {
				if (TextUtils.equals(pkg, context.getPackageName())) {
					Log.showTestInfo("Util", "sendActionFromKeepAlive start type is " + from);
					// 发给自己 service
					if (TextUtils.equals(from, "service")) {
						// 使用Intent，直接激活

						try {
							Intent i = new Intent(context, AoeService.class);
							i.setAction(action);
							context.startService(i);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// 发给自己 bro

						Log.showTestInfo("Util", "sendBroadcastBySelf:" + from);
						sendActionBroadcast(context, action);
					}
				} else {
					Log.showTestInfo("Util", "====ignorestart===,cur:" + context.getPackageName());
					if (TextUtils.equals(from, "service")) {
						Log.showTestInfo("Util", "====nostart serv===,cur:" + context.getPackageName());
					} else {
						Log.showTestInfo("Util", "====start tobind broadcast===,cur:" + context.getPackageName());
						sendActionBroadcast(context, action);
					}
				}
			}
		} catch (Exception e) {
			Log.showTestInfo("Util", "sendActionFromKeepAlive err " + e.getMessage());
			e.printStackTrace();
		}
		Log.showTestInfo("Util", "sendActionFromKeepAlive" + " start type is over ");
		return null;
	}

	/**
	 * Changes the caller's intent: it overwrites the action, adds debugfrom and replaces the
	 * flags; a null intent sends nothing. No package is set here, so delivery depends on what the
	 * caller already put on the intent.
	 */
	public static void sendStopAoeBroadcast(Context context, Intent intent, String from) {

		if (intent == null)
			return;
		Log.showTestInfo("Util", "sendtoAoeService,toclose ");
		intent.setAction("com.aoe.action.TO_STOP_AOESERVICE");
		intent.putExtra("debugfrom", from);
		addIncludeStoppedFlag(intent);
		context.sendBroadcast(intent);
	}

	private static Intent addIncludeStoppedFlag(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		return intent;
	}

	/**
	 * The key is appid alone when packageName is empty or missing, and appid_packageName
	 * otherwise, e.g. "12345_a.b"; a missing appid appears as "null" in the joined form.
	 */
	public static String buildBundleKey(Bundle bundle) {
		String id = bundle.getString("appid");
		String pkg = bundle.getString("packageName");
		if (TextUtils.isEmpty(pkg)) {
			return id;
		}
		return id + "_" + pkg;
	}

	/**
	 * Uses the same key scheme as buildBundleKey, so a Bundle and an AoeAppInfo with the same id
	 * and package give equal keys; null info gives null.
	 */
	public static String buildServiceKey(AoeAppInfo info) {
		if (info == null) {
			return null;
		}
		String id = info.appId;
		String pkg = info.packageName;
		if (TextUtils.isEmpty(pkg)) {
			return id;
		}
		return id + "_" + pkg;
	}

	/**
	 * 功 能: 结束指定包名下运行的AoeService进程. <br>
	 * 
	 * @param context
	 * @param pkg
	 */
	public static void killAoeProcesses(Context context, String pkg) {
		// For each running com.cmcc.aoe.AoeService of pkg: when pkg is this app, the service's
		// process is killed by pid. Otherwise the system is asked to kill pkg's background
		// processes, which needs the KILL_BACKGROUND_PROCESSES permission and leaves foreground
		// processes alone.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(200);
		for (ActivityManager.RunningServiceInfo info : serviceList) {

			if (info.service.getClassName().equals("com.cmcc.aoe.AoeService")
					&& info.service.getPackageName().equals(pkg)) {
				if (context.getPackageName().equals(info.service.getPackageName())) {
					android.os.Process.killProcess(info.pid);
				} else {
					manager.killBackgroundProcesses(pkg);
				}
			}
		}
	}

	/**
	 * The cast to T is erased at run time, so any Throwable, checked or not, leaves unchanged
	 * without a throws clause. The RuntimeException return type only lets callers write throw
	 * sneakyThrow(t), so the compiler sees that path end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * 功 能: 获取正在运行的指定类名的服务, 没有时返回 null. <br>
	 * 
	 * @param context
	 * @param className
	 * @return
	 */
	public static ResolveInfo getRunningService(Context context, String className) {
		// Returns immediately at the first running service with this class name, so if that
		// package declares no Register service the result is null, even when other running
		// services match.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(200);
		for (ActivityManager.RunningServiceInfo info : serviceList) {
			if (info.service.getClassName().equals(className)) {
				return getFirstAoeServiceInfo(context, info.service.getPackageName());
			}
		}
		return null;
	}

	/**
	 * 功 能: 获取系统中 service_version 最高的AoeService. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static ResolveInfo getLatestService(Context context) {
		// Ties keep the earlier entry, because only a strictly greater version replaces latest,
		// and a service without service_version counts as 1.0.0. A non-numeric segment makes
		// compareVersion throw NumberFormatException, which propagates.
		ResolveInfo latest = null;
		for (ResolveInfo info : (List<ResolveInfo>) queryAoeServices(context)) {
			if (latest == null || compareVersion(readServiceVersion(info), readServiceVersion(latest)) > 0) {
				latest = info;
			}
		}
		return latest;
	}

	public static String readServiceVersion(ResolveInfo info) {
		// Reads the service's own meta-data, not the application's; a numeric entry becomes text
		// through String.valueOf, so a float 1.2 gives "1.2".
		Object veris = info.serviceInfo.metaData == null ? null : info.serviceInfo.metaData.get("service_version");
		// 默认老版本
		return veris == null ? "1.0.0" : String.valueOf(veris);
	}

	// 按点分的各段数字比较版本号, 如 1.2.10 > 1.2.9
	public static int compareVersion(String ver1, String ver2) {
		// Returns the first nonzero segment difference, with missing segments counted as 0: "1.2"
		// vs "1.2.0" gives 0, and "1.3" vs "1.2.9" gives 1. Only the sign matters. A segment such
		// as "2b" throws NumberFormatException, and a null version throws NullPointerException.
		String[] parts1 = ver1.split("\\.");
		String[] parts2 = ver2.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			int diff = (i < parts1.length ? Integer.parseInt(parts1[i]) : 0)
					- (i < parts2.length ? Integer.parseInt(parts2[i]) : 0);
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	/**
	 * 功 能: 获取进程号对应的进程名, 没有时返回 null. <br>
	 * 
	 * @param context
	 * @param pid
	 * @return
	 */
	public static String getProcessName(Context context, int pid) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Linear scan that returns null when no listed process has pid; on newer Android releases
		// the list holds only this app's own processes.
		for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return null;
	}

	/**
	 * 功 能: 获取应用数据目录, 以"/"结尾. <br>
	 * 
	 * @param context
	 * @return
	 */
	public static String getBaseDir(Context context) {
		// The trailing slash lets callers append a file name directly to the returned path.
		return context.getApplicationInfo().dataDir + "/";
	}
}
