/*
 * Static read and write helpers that persist push-connection settings in three stores: the private
 * "aoe_setting" preferences file, the multi-process "aoe_sp" preferences file, and SharedStorage.
 * Each setting lives in the store its accessor pair uses, so a value is only seen by the reader
 * that uses the same store and key. The token and IMSI writers use SharedStorage first and write
 * "aoe_sp" only when that write reports failure. Their readers try SharedStorage first and fall
 * back to "aoe_sp" when the result is empty. The delete methods clear groups of keys across these
 * stores and related caches.
 */
package com.cmcc.aoe.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.cmcc.aoe.data.token.DeviceTokenStore;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AoeAppInfo;
import com.cmcc.aoe.storage.MsgDao;
import com.cmcc.aoe.util.Log;
import com.cmcc.aoe.util.SharedStorage;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class AoiPushSetting {

    public static final String TAG = "AoiPushSetting";

    /**
     * Name of the private preferences file behind most int, token and flag accessors; delete()
     * opens the same file by its literal name.
     */
    public static final String AOE_SETTING_FILE_KEY = "aoe_setting";


    /**
     * Static synchronized methods all lock AoiPushSetting.class, so they run one at a time;
     * methods without the modifier take no lock. commit() writes synchronously, and its boolean
     * result is ignored here and below.
     */
    public static synchronized void updateAoiInit(int init, Context context) {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        Editor editor = sp.edit();
        editor.putInt("AOI_INIT", init );
        editor.commit();
    }

    public static synchronized int readAoiInit(Context context) {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        // Returns 0 when the flag was never written.
        return sp.getInt("AOI_INIT", 0 );
    }

    public static synchronized void updateLaunchApp(int init, Context context) {

        SharedStorage.putInt(context, "aoi_launch_app", init );
    }

    public static int readLaunchApp(Context context){
        return SharedStorage.getInt(context,"aoi_launch_app");
    }

    public static void updateCMCCIsSleep(int isSleep, Context context) {
        SharedStorage.putInt(context, "aoi_cmcc_is_sleep", isSleep);
    }

    public static synchronized int readCMCCIsSleep(Context context){
        return SharedStorage.getInt(context,"aoi_cmcc_is_sleep");
    }

    public static void updateSMSSendTime(int time, Context context) {
        SharedStorage.putInt(context, "aoi_sms_send_time", time);
    }

    public static int readSMSSendTime(Context context) {
        return SharedStorage.getInt(context,"aoi_sms_send_time");
    }

    public static void updateSMSSendTimeTotal(int time, Context context) {
        SharedStorage.putInt(context, "aoi_sms_send_time_total", time);
    }
    public static synchronized void updateBootComplete(int init, Context context) {

        SharedStorage.putInt(context, "device_is_bootComplete", init );
    }

    public static int readBootComplete(Context context){
        return SharedStorage.getInt(context,"device_is_bootComplete");
    }

    public static int readSMSSendTimeTotal(Context context) {
        return SharedStorage.getInt(context,"aoi_sms_send_time_total");
    }

    public static void updateDnsIp(String ip, Context context) {
        SharedStorage.putString(context, "aoi_dns_ip", ip);
    }

    public static String readDnsIp(Context context) {
        return SharedStorage.getString(context,"aoi_dns_ip");

    }
    public static void updateDnsPort(String ip, Context context) {
        SharedStorage.putString(context, "aoi_dns_port", ip);
    }

    public static String readDnsPort(Context context) {
        return SharedStorage.getString(context,"aoi_dns_port");
    }
    public static void updateDnsSMS(String ip, Context context) {
        SharedStorage.putString(context, "aoi_message_number", ip);
    }

    public static String readDnsSMS(Context context) {
        return SharedStorage.getString(context,"aoi_message_number");

    }
    public synchronized static AoiGatewayInfo readAoiGwInfo(Context context)
    {
        // Loading is delegated to AoePrefs; this class supplies only the writer, updateAoiGwInfo.
        return AoePrefs.loadAoiAddress(context);
     }

    public synchronized static void updateAoiGwInfo(
                AoiGatewayInfo info,
                Context context ){
        try
        {
            SharedPreferences preferences = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS);
            Editor editor = preferences.edit();

            // The gateway fields are packed into one JSON string under the single key "AoiAddress"
            // in "aoe_sp", not stored as separate preference keys.
            JSONObject jsObj = new JSONObject();

            jsObj.put( "AoiAddress", info.ip );
            jsObj.put("AoiPort", info.port );
            jsObj.put("AoiSslPort", info.sslPort);

            // JSONObject.put with a null value removes the key, so a null or empty IMSI is stored
            // as "" to keep "Device_Imsi" present in the JSON.
            if(TextUtils.isEmpty(info.imsi)) {
                jsObj.put("Device_Imsi", "");
            }else {
                jsObj.put("Device_Imsi", info.imsi);
            }

            // Nothing is written until every put has succeeded, so an exception thrown earlier
            // (for example by a null info) leaves the previous record untouched.
            editor.putString("AoiAddress", jsObj.toString() );
            editor.commit();
        }
        catch ( Exception ex )
        {
            // Failures are only printed; the caller gets no signal that the save did not happen.
            ex.printStackTrace();
        }
    }
    public static void cleanAoiInfo( Context context ){
    }
    public synchronized static String readDeviceToken(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        // Returns null when no token was saved or after delete() removed it.
        return sp.getString("device_token", null );
    }
    public synchronized static void updateDeviceToken(String token,Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        Editor editor = sp.edit();
        editor.putString("device_token", token );
        editor.commit();

    }

    public static String readImsi(Context context)
    {
        // A null or "" result from SharedStorage falls back to "aoe_sp", which defaults to "", so
        // with a non-null context the worst case is an empty string rather than null.
        String devImsi = SharedStorage.getString(context,"Device_Imsi");
        if(TextUtils.isEmpty(devImsi)){
            devImsi = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS).getString("Device_Imsi", "");
        }
        return devImsi;
    }

    public static void updateImsi(Context context,String imsi){
        // A null or empty IMSI is ignored, so this method can never clear a stored value.
        if(TextUtils.isEmpty(imsi)){
            return;
        }
        // "aoe_sp" is written only when SharedStorage.putString reports failure; on success
        // "aoe_sp" keeps whatever it held before.
        if(!SharedStorage.putString(context,"Device_Imsi",imsi))
        {
            SharedPreferences preferences = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS);
            Editor editor = preferences.edit();
            editor.putString("Device_Imsi", imsi).commit();
        }
    }

    public synchronized static String readProcessorClassName(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        return sp.getString("processor_name", null );
    }
    public synchronized static void updateProcessorClassName(String processorClassName,Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        Editor editor = sp.edit();
        editor.putString("processor_name", processorClassName );
        editor.commit();
    }

    public synchronized static int readHeartBeatTime(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        return sp.getInt("heartbeat_internal",0);
    }
    public synchronized static void updateHeartBeatTime(int time, Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        Editor editor = sp.edit();
        editor.putInt("heartbeat_internal", time);
        editor.commit();
    }

    public synchronized static String readNeedReconnectFlag(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        // null means the flag was never set or was removed by delete().
        String temp = sp.getString("need_reconnection_flag", null );
        return temp;
    }
    public synchronized static void updateNeedReconnectFlag( String flag , Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        Editor editor = sp.edit();
        editor.putString("need_reconnection_flag", flag );
        editor.commit();
    }



    public static String readNoCardImei(Context context){
        // A null context gives null instead of throwing.
        String imei = null;
        if( context != null )
        {
            imei = SharedStorage.getString(context, "synolor_imei");
        }
        return imei;
    }

    public static void updateNoCardImei( String imei,Context context ){
        // A null imei or context makes this a no-op; an empty string is still stored.
        if( imei != null && context != null )
        {
            SharedStorage.putString(context, "synolor_imei", imei );
        }
    }
    

    /*
     * 获取 id
     */
    public static String readLidFace(Context context , boolean privates, String package_name){
    	// With privates set, the result is the token from DeviceTokenStore; otherwise it is the
    	// shared id from readLid. package_name is only logged. context must be non-null because
    	// getPackageName is called on it unconditionally.
    	String id = null;
    	
    	Log.showTestInfo(TAG ,  "debug:" + package_name + "," + context.getPackageName() + "," + privates);
    	if(privates){
			
    		// The shared id is read here only for the log comparison below; it never becomes the
    		// result in this branch.
    		String publicid = readLid(context);
        id = DeviceTokenStore.getDeviceToken( context);
			// Warns when the private token does not contain the shared id. Any string contains "",
			// so an empty shared id suppresses the warning: id "abc" with publicid "" logs
			// nothing, while publicid "xyz" logs the warning.
			if( !TextUtils.isEmpty(id) && !id.contains(publicid) )
			{
				Log.showTestInfo(TAG , "====warnid=======" + id );
			}
			Log.showTestInfo(TAG , "====privateid=======" + id );
		}
		else {
			
			Log.showTestInfo(TAG , "====public=======");
			id = readLid(context);
		}
    	// An empty result is only logged; the caller still receives it and must check for null or
    	// empty itself.
    	if(TextUtils.isEmpty(id)){
    		Log.showTestInfo(TAG , "=====error id======="+privates );
    	}
		return id;
    	
    }
    /*
     * 获取 id
     */
    public static String readLid(Context context){
    	
    	// Returns null only for a null context. Otherwise an empty SharedStorage value falls back
    	// to "aoe_sp", whose default is "", so the worst case is an empty string.
    	String id = null;

        if( context != null )
        {
            id = SharedStorage.getString(context, "Device_Token");

            Log.showTestInfo("pushset" , "readpublic =====id "+id);
            if(TextUtils.isEmpty(id)){
                Log.showTestInfo("pushset" , " =====idcomm null");
                SharedPreferences preferences = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS);
                String device_token = preferences.getString("Device_Token", "");
                id = device_token;
            }else{
                Log.showTestInfo("pushset" , "getresult");
            }
        }
        if(TextUtils.isEmpty(id)){
             Log.showTestInfo("pushset" , "warn =====id null");
        }
		return id;
    	
    }
    
    /*
     * 保存 id
     */
    public static void updateLid(String token,Context context){
    	
    	// A null token or context is ignored; an empty token is still passed to SharedStorage.
    	if( token != null && context != null )
    	{
    		boolean res = SharedStorage.putString(context, "Device_Token", token);
    		Log.showTestInfo("pushset" , "==upres==="+res);;
    		// The "aoe_sp" copy is written only when the SharedStorage write failed and the token
    		// is non-empty. An empty token that SharedStorage rejects is therefore stored nowhere.
    		if(!res){
    			if (!TextUtils.isEmpty(token)) {
    				SharedPreferences preferences = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS);
    				Editor editor = preferences.edit();
    				editor.putString("Device_Token", token);
    				editor.commit();
    			}
    		}
    		
    	}
    }
    

	public void updateLidFace(){
	}
    public static String readAOPVersion(Context context)
    {
    	// Returns "" when nothing was saved; updateAOPVersion ignores empty input, so it cannot
    	// store "" itself.
    	String AOP_version = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS).getString("AOPVersion", "");
    	return AOP_version;
    }
    public static void updateAOPVersion(String aopVersion,Context context)
    {
    	if (!TextUtils.isEmpty(aopVersion)) {
			SharedPreferences preferences = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS);
			Editor editor = preferences.edit();
			editor.putString("AOPVersion", aopVersion).commit();
		}
    }

    public static String readAoiGwPasskey(Context context) {
        // Defaults to "" when no passkey was saved.
        String res = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS).getString("aoi_server_password", "");
        return res;
    }

    public static void updateAoiGwPasskey(Context context,String passkey) {
        // Null or empty passkeys are ignored, so this method cannot erase a stored value.
        if (passkey == null || TextUtils.isEmpty(passkey)) {
            return;
        }

        {
            SharedPreferences preferences = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS);
            Editor editor = preferences.edit();
            editor.putString("aoi_server_password", passkey).commit();
        }
    }
	public static synchronized void deleteDNS(Context context) {
		// Stores empty strings in place of the DNS address, port and message number rather than
		// removing those keys.
		SharedStorage.putString(context, "aoi_dns_ip", "");
		SharedStorage.putString(context, "aoi_dns_port", "");
	    SharedStorage.putString(context, "aoi_message_number", "");
    }
	
	/**
	 * Resets registration state. The send-failed flag is zeroed, and the gateway, IMSI and passkey
	 * entries are nulled in SharedStorage. The token and reconnect flag are removed from
	 * "aoe_setting", the SMS and sleep values are reset, and the token store, account cache and
	 * message table are emptied. The nested updateSendMessageFailed call re-enters the class lock
	 * this method already holds.
	 */
	public static synchronized void delete(Context context) {
	    SharedPreferences sp = context.getSharedPreferences("aoe_setting", Context.MODE_PRIVATE);
	    Editor editor = sp.edit();
	    // This call commits through its own editor before the removals below. The two editors
	    // change different keys of the same file, so neither commit undoes the other.
	    updateSendMessageFailed(0, context);
	    SharedStorage.putString(context, "AoiAddress", null);
	    SharedStorage.putString(context, "AoiPort", null);
	    SharedStorage.putString(context, "Device_Imsi", null);
	    SharedStorage.putString(context, "aoi_server_password", null);
        // remove() leaves these keys absent, so readDeviceToken and readNeedReconnectFlag return
        // null afterwards.
        editor.remove("device_token");
        editor.remove("need_reconnection_flag");
	    editor.commit();
	    SharedStorage.putString(context, "aoi_sms_send_time", null);
        SharedStorage.putString(context, "aoi_sms_send_time_total", null);
        SharedStorage.putInt(context, "aoi_cmcc_is_sleep", 0);
        // The token store is handed an empty string rather than having its entry removed.
        DeviceTokenStore.saveDeviceToken("",context);
        AccountCache.getInstance(context).clear();
        MsgDao.getInstance(context).deleteAll();
	}

    /**
     * Clears only the four gateway-related SharedStorage entries that delete() also clears,
     * leaving tokens, flags and caches alone.
     */
    public static synchronized void delAOIGwInfo(Context context) {
        SharedStorage.putString(context, "AoiAddress", null);
        SharedStorage.putString(context, "AoiPort", null);
        SharedStorage.putString(context, "Device_Imsi", null);
        SharedStorage.putString(context, "aoi_server_password", null);
    }

    /**
     * 保存最高版本信息
     */
    public static synchronized void updateHightestVersionInfo (AoeAppInfo version,Context mContext){

        // A null version throws on this first field access, before any key is written.
        SharedStorage.putString(mContext, "HIGHTEST_VERSIONS_APPID_KEY", version.appId);
        SharedStorage.putString(mContext, "HIGHTEST_VERSIONS_KEY", version.version);
        SharedStorage.putString(mContext, "HIGHTEST_PACKAGE_KEY", version.packageName);
    }
    public static synchronized AoeAppInfo readHightestVersionInfo( Context context )
    {
        // Always builds a new object, even when none of the three keys was ever written.
        AoeAppInfo result = new AoeAppInfo();
        result.appId = SharedStorage.getString(context, "HIGHTEST_VERSIONS_APPID_KEY");
        result.version = SharedStorage.getString(context, "HIGHTEST_VERSIONS_KEY");
        result.packageName = SharedStorage.getString(context, "HIGHTEST_PACKAGE_KEY");
        return result;
    }
    
    public static synchronized int readSendMessageFailed( Context context )
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        // Returns 0 when unset; delete() also writes 0 here.
        return sp.getInt("send_message_failed_flag",0);
    }
    public static synchronized void updateSendMessageFailed(int status, Context context)
    {
        SharedPreferences sp = context.getSharedPreferences( AOE_SETTING_FILE_KEY , Context.MODE_PRIVATE );
        Editor editor = sp.edit();
        editor.putInt("send_message_failed_flag", status);
        editor.commit();
    }

	/**
	 * Preference key names for the fusion values in "aoe_setting". They are non-final statics, so
	 * reassigning one would move both its reader and its writer to a new key.
	 */
	private static String fusionUidKey = "fusion_uid";
	private static String fusionUiidKey = "fusion_uiid";
	private static String fusionRegKey = "fusion_reg";
	
	public static String readFusionUID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		return sp.getString(fusionUidKey, null);
	}

	public static void updateFusionUID(String uid, Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(fusionUidKey, uid);
		editor.commit();
	}
	public static String readFusionUIID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		// Returns "" when unset, unlike the UID and REG readers, which return null.
		return sp.getString(fusionUiidKey, "");
	}

	public static void updateFusionUIID(String uiid, Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(fusionUiidKey, uiid);
		editor.commit();
	}
	public static String readFusionREG(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		return sp.getString(fusionRegKey, null);
	}

	public static void updateFusionREG(String uiid, Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(fusionRegKey, uiid);
		editor.commit();
	}

	
	/**
	 * Interval and retry are kept as strings, not numbers; both readers return null when unset.
	 */
	private static String intervalKey = "interval";
	private static String retryKey = "retry";
	public static String readInterval(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		return sp.getString(intervalKey, null);
	}

	public static void updateInterval(String interval, Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(intervalKey, interval);
		editor.commit();
	}
	public static String readRetry(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		return sp.getString(retryKey, null);
	}

	public static void updateRetry(String retry, Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				AOE_SETTING_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		editor.putString(retryKey, retry);
		editor.commit();
	}

    /**
     * Daily connection cap: the date of the recorded "connect_time" is compared with today's date,
     * both formatted as yyyy-MM-dd in the default time zone.
     */
    public static boolean isConnectTooMuch(Context context){
        boolean tooMuch = false;
        SharedPreferences sp = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS);
        // Defaults to 0 when never set; the epoch's date never matches today, so the first call
        // takes the reset branch.
        long recordTime = sp.getLong("connect_time", 0);

        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String recordStr = sdf.format(recordTime);
        String currentStr = sdf.format(currentTime);
        // Same day: the count from AoePrefs is checked, and only values above 1000 (1001 or more)
        // report too many. This method never increments the count.
        if(recordStr.equals(currentStr)){
            int count = AoePrefs.getConnectCount(context);
            if(count > 1000){
                tooMuch = true;
                Log.d("Connect", "count is "+count);
            }
        }else{
            // New day: connect_count in "aoe_sp" is reset to 0, the timestamp moves to now, and
            // the result is false. A record at 23:50 yesterday and a check at 00:10 today give
            // different date strings, so the counter restarts after only twenty minutes.
            Editor editor = sp.edit();
            editor.putInt("connect_count", 0);
            editor.putLong("connect_time", System.currentTimeMillis());
            editor.commit();
            tooMuch = false;
        }
        return tooMuch;
    }

    public static void putMobileKey(Context context,String key, String value){
        // Nothing is stored when the key or value is null or empty, so this method cannot clear a
        // key.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(key)) {
            return;
        }

        {
            SharedPreferences preferences = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS);
            Editor editor = preferences.edit();
            editor.putString(key,value).commit();
        }
    }
    public static String getMobileKey(Context context,String key){
        // An empty key and an unset key both return "".
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        String res = context.getSharedPreferences("aoe_sp", Context.MODE_MULTI_PROCESS).getString(key, "");
        return res;
    }
}
