/*
 * Singleton that supplies this app's token and digested app ID and keeps a small key/value store
 * as files in a hidden directory on external storage. getToken prefers the cached AccountCache
 * token and returns its digest, but a stored property for the app ID overrides it and is written
 * back to the cache. With no cached token, it returns the stored property and, if the app is found
 * among installed apps, inserts a new cache record. Each property lives in its own file; the file
 * name and the Properties key are both the hex form of the key's digest.
 */
package com.cmcc.aoe.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.aoe.storage.AoeInstalledAppFinder;
import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AoeAppInfo;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.DigestUtil;
import com.cmcc.aoe.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AoeHelperInternal {

	/**
	 * Built once, when the singleton is created; the trailing slash lets property file names be
	 * appended directly.
	 */
	private final String dirPath= Environment.getExternalStorageDirectory()+"/.AOE/";
	
	private AoeHelperInternal(){
	}
	
	private static final AoeHelperInternal instance=new AoeHelperInternal();
	
	public static AoeHelperInternal getInstance(){
		return instance;
	}
	/**
	 * Broadcasts the rebind wake-up with the FORCE_APP_REBIND extra; from API 12 it also reaches
	 * stopped packages.
	 */
	public void startAOE(Context context){
		Intent wakeupIntent=new Intent("com.aoe.action.WAKEUP_APP_REBIND");
		wakeupIntent.putExtra("REBIND", "FORCE_APP_REBIND");
		wakeupIntent.putExtra("debug_from", "===umcsend==");	
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			wakeupIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		}
		context.sendBroadcast(wakeupIntent);
		Log.showTestInfo("AoeHelperInternal", "===keepalive aoe===");
		
	}
	
	/**
	 * 获取token
	 */
	public String getToken(Context context) {
		String appID = null;
		String token = "";
		appID = AoeUtil.getAppId(context);
		// With no app ID, there is nothing to look up, and the empty token is returned.
		if (TextUtils.isEmpty(appID)) {
			return token;
		}
		AppRecord appRecord;
		appRecord = AccountCache.getInstance(context).getRecord(appID);
		if (appRecord != null && !TextUtils.isEmpty(appRecord.token)) {
			// The returned token is a digest of the cached one, and it is compared below against
			// the stored property.
			token = DigestUtil.digest(appRecord.token);
			String regToken = getProperty(appID);
			// The override applies only when the property is non-empty and differs from the
			// digest; the cache record then holds the property value itself.
			if (!TextUtils.isEmpty(regToken) && !token.equals(regToken)) {
				token = regToken;
				appRecord.token = token;
				AccountCache.getInstance(context).saveRecord(appRecord);
				Log.showTestInfo("AoeHelperInternal", "updateApp");
			}
		} else {
			String secondAppId = null;
			// With no usable cached token, the result is the stored property, or "" when no
			// property file exists.
			token = getProperty(appID);
			try {
				// A non-null mapped ID replaces appID for the installed-app lookup and the new
				// record, and the record also keeps that mapped ID in its secondAppId field.
				secondAppId = AoeUtil.getAppIdBySecondAppId(appID, context);
				if (secondAppId != null)
					appID = secondAppId;
				AoeAppInfo appInfo = AoeInstalledAppFinder.getInstance(context).getAppInfo(appID);
				if (appInfo != null) {
					// The record stores DigestUtil.encrypt of the token, while the caller gets the
					// plain property value; a failure here is logged, and the token is still
					// returned.
					AppRecord appRec = new AppRecord(appID, appInfo.packageName, DigestUtil.encrypt(token));
					appRec.secondAppId = secondAppId;
					AccountCache.getInstance(context).saveRecord(appRec);
					Log.showTestInfo("AoeHelperInternal",
							"insertApp" + appID + ","
									+ appRec);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.showTestInfo("AoeHelperInternal", "getToken error");
			}
		}
		return token;

	}
	
	/**
	 * 获取AppID
	 */
	public String getAppid(Context context){
		// Returns the digest of the app ID, or "" when none is configured.
		String appID = null;
		appID = AoeUtil.getAppId(context);
		if (!TextUtils.isEmpty(appID)) {
			appID = DigestUtil.digest(appID);
		}else{
			appID="";
		}
		return appID;
	}

	
/**
 * Synchronized on the singleton, so concurrent writers do not interleave. Any exception is logged
 * and swallowed.
 */
public synchronized void setProperty(String key,String value)
{
	Log.showTestInfo("AoeHelperInternal","===setProperty===");
	FileInputStream in=null;
	FileOutputStream fout=null;
	try {
		String hexKey = DigestUtil.digest(key);
		hexKey = this.string2HexString(hexKey);
		String hexValue = DigestUtil.digest(value);
		hexValue = this.string2HexString(hexValue);
		File file=new File(dirPath+hexKey);
		// The file is recreated empty on every call, so each property file ends up holding just
		// this one entry.
		if (!file.exists()) {
			file.createNewFile();
		}else{
			file.delete();
			file.createNewFile();
		}
		
		Properties prop=new Properties();
		in=new FileInputStream(dirPath+hexKey);
		fout=new FileOutputStream(dirPath+hexKey);
		prop.load(in);
		prop.setProperty(hexKey, hexValue);
		prop.store(fout, null);
		in.close();
		fout.close();
	} catch (Exception e) {
		e.printStackTrace();
		Log.showTestInfo("AoeHelperInternal","setProperty error:"+key+","+key);
	}finally{
		 if (in != null) { 
			 try {
				in.close();
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	
}

/**
 * Returns "" when no file exists for the key or on any exception; the lookup key is the same hex
 * digest used for the file name.
 */
public String getProperty(String key)
{
	Log.showTestInfo("AoeHelperInternal","===getProperty===");
	FileInputStream in=null;
	try {
		
		
		String hexKey = DigestUtil.digest(key);
		hexKey = this.string2HexString(hexKey);
		File file=new File(dirPath+hexKey);
		if (!file.exists()) {
			return "";
		}
		Properties prop=new Properties();
		in=new FileInputStream(dirPath+hexKey);
		prop.load(in);
		String propertyKey = DigestUtil.digest(key);
		propertyKey = this.string2HexString(propertyKey);
		// A missing entry gives "", which hexString2String turns back into "".
		String value=prop.getProperty(propertyKey,"");
		value=this.hexString2String(value);
		in.close();
		return value;
	} catch (Exception e) {
		e.printStackTrace();
		Log.showTestInfo("AoeHelperInternal","getProperty error:"+key+","+key);
		return "";
	}finally{
		 if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}	
	
}

public boolean isPropExists(String key)
{
	// Returns true only when the file exists, is a regular file, and is both readable and
	// writable.
	String hexKey = DigestUtil.digest(key);
	hexKey = this.string2HexString(hexKey);
	File file=new File(dirPath+hexKey);
	if (!file.exists()||!file.isFile()||!file.canRead()||!file.canWrite()) {
		// a property file that can't be read or written is removed
		if (file.exists() && file.isFile()) {
			file.delete();
		}
	   return false;
	}
	return true;
}


 /**
  * Writes each char as its unpadded hex code and concatenates them, e.g. "a1" gives "61" + "31" =
  * "6131"; a char below 0x10 adds only one digit.
  */
 public String string2HexString(String strPart) {  
     StringBuffer hexStringBuffer = new StringBuffer();  
     for (int i = 0; i < strPart.length(); i++) {  
         int ch = ( int)strPart.charAt(i);  
         String strHex = Integer.toHexString(ch);  
         hexStringBuffer.append(strHex);  
     }  
     return hexStringBuffer.toString();  
 } 
 
 /**
  * Reads two hex digits at a time and casts each through a byte to a char, e.g. "6131" gives "a1";
  * an odd trailing digit is ignored.
  */
 public String hexString2String(String src) {  
     String temp = "";  
     for(int i=0;i<src.length()/2;i++){  
         temp = temp + (char)Integer.valueOf(src.substring(i*2,i*2+2),16).byteValue();  
     }  
     return temp;  
 }  
}
