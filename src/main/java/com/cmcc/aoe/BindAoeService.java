/*
 * A service that is started, never bound, and makes sure the SDK holds an AoiCallback.
 * onStartCommand rebinds through rebindCallback when no callback is set or the intent carries
 * REBIND, forwards the SDK event action's type to AoiSDK, and always stops itself and returns
 * START_NOT_STICKY. rebindCallback reads the callback class name and app id through AoeUtil and
 * creates the class by reflection. It then initialises AoiSDK with that new callback, or with null
 * and a true flag when a callback already exists. Missing configuration throws a RuntimeException
 * that escapes onStartCommand.
 */
package com.cmcc.aoe;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.cmcc.aoe.sdk.AoiCallback;
import com.cmcc.aoe.sdk.AoiSDK;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

/**
 * <p>
 * Rebinding AoiCallback object,get AoiCallback object with reflection<br>
 * AndroidManifest must config "aoicallback" and "appid_with_aoe",otherwise a RuntimeException is thrown<br>
 * </p>
 * @see AoiCallback
 */
public class BindAoeService extends Service {
	/**
	 * Binding is not supported
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes bindService fail, so the service is used only through startService.
		return null;
	}

	private final String tag = "BindAoeService";
	/**
	 * The event type sent to the SDK when a callback already exists and no REBIND was requested.
	 */
	private final int eventCode = 22;

	@Override
	public void onCreate() {
        Log.showTestInfo(tag, "oncreate:"+getPackageName());
        super.onCreate();
	}

	@Override
	public void onDestroy() {
        Log.showTestInfo(tag, "ondestroy:"+getPackageName());
		super.onDestroy();
	}

	/**
	 *  Rebinds the AoiCallback when none is bound or the intent carries REBIND,<br>
	 *  forwards "com.cmcc.aoe.event" events to the SDK and stops itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.showTestInfo(tag, "===onstartin======cur:" + getPackageName());
		if (intent.hasExtra("debug_from")) {
			Log.showTestInfo(tag, "reqbindfrom:" + intent.getStringExtra("debug_from"));
		}
		// REBIND is tested for presence only; its value is ignored.
		boolean hasRebind = intent.hasExtra("REBIND");
		// Example: with a REBIND extra, rebindCallback runs here and again near the end, because
		// the early-return branch below requires no REBIND.
		if (AoiSDK.getAoiCallback() == null || hasRebind) {
            Log.showTestInfo(tag, "===onstart=bind======cur:" + getPackageName());
			rebindCallback(this);
		}
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)) {
			if (action.equals("com.cmcc.aoe.event")) {
				// A missing type extra gives 0.
				int eventType = intent.getIntExtra( "com.cmcc.aoe.event.type", 0);
                Log.showTestInfo(tag, "sendev act:" + action);
				// If the earlier attempt still left no callback, the event is dropped, one more
				// rebind is tried, and the service stops.
				if (AoiSDK.getAoiCallback() == null) {
					rebindCallback(this);
                    Log.showTestInfo(tag, "====bind:0");
					stopSelf(startId);
					return START_NOT_STICKY;
				}

                Log.showTestInfo(tag, "sendev:" + eventType);
				AoiSDK.getInstance().sendEvent(eventType);
			}
		}
		if (AoiSDK.getAoiCallback() != null && !hasRebind) {
            Log.showTestInfo(tag, "====flag132====");
			AoiSDK.getInstance().sendEvent(eventCode);
            Log.showTestInfo(tag, "====ingnore===startact:" + action);
			stopSelf(startId);
			return START_NOT_STICKY;
		}

        // Reached only with REBIND or while no callback is set.
        Log.showTestInfo(tag, "tobind130");
		rebindCallback(this);
		stopSelf(startId);
        Log.showTestInfo(tag, "start end");
		return START_NOT_STICKY;
	}

    /**
     * Rebind AoiCallback with reflection<br>
     * reads the AoiCallback class name and the appId from AndroidManifest.xml<br>
     * if one of them is null,will throw RuntimeException,otherwise will init the SDK
     * @param context service context
     * @return 0
     * @throws RuntimeException
     *
     *@see AoiSDK
     */
	private int rebindCallback(Context context) {
        // Both values must be non-null; otherwise a RuntimeException is thrown before any
        // reflection happens.
        String appId = AoeUtil.getAppId(context);
        String aoeCallbackClsName = AoeUtil.getAoiCallback(context);
        if(aoeCallbackClsName!=null && appId!=null){
            try {
            	            Log.d(tag, "rebindCallback enter"+aoeCallbackClsName+".");
                            // newInstance needs an accessible no-argument constructor. Any failure
                            // is caught and logged, leaving the SDK uninitialised.
                            Class callbackCls = Class.forName(aoeCallbackClsName);

                            AoiCallback callback = null;
                            Log.d(tag, "beforeNew");
                            Object instance = callbackCls.newInstance();
                            if (instance != null) {
                                Log.d(tag, "Reflection,found AoeCallback");
                            } else {
                                Log.d(tag, "Reflection,not found call back");
                            }

                            // A class that does not implement AoiCallback only logs.
                            if (instance instanceof AoiCallback) {
                            	            Log.d(tag, "rebind AoiSDK ");
                            	            AoiSDK aoiSDK ;
                                            // When a callback is already held, init receives null
                                            // and true and the new instance is discarded.
                                            // Otherwise the new instance gets the application
                                            // context and is passed with false. Both branches pass
                                            // version 10001.
                                            if (AoiSDK.getAoiCallback() != null) {
                                                aoiSDK = AoiSDK.getInstance();
                                                Context appContext = this.getApplicationContext();
                                                int version = 10001;
                                                aoiSDK.init(appContext, appId, null, true, version);
                                            } else {
                                                callback = (AoiCallback)instance;
                                                callback.setContext(this.getApplicationContext());
                                                aoiSDK = AoiSDK.getInstance();
                                                Context appContext = this.getApplicationContext();
                                                int version = 10001;
                                                aoiSDK.init(appContext, appId, callback, false, version);
                                            }
                            } else {
                            	            Log.showTestInfo(tag, "====warn config======callback errr");
                            }
                        } catch (ClassNotFoundException e) {
                            Log.showTestInfo(tag, "====warn config======ClassNotFound:"+e.getMessage()+","+e.toString());
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                        	 Log.showTestInfo(tag, "====warn config======InstantiationException:"+e.getMessage()+","+e.toString());
                        	e.printStackTrace();
                        } catch (Exception e) {
                            Log.showTestInfo(tag, "====warn config======e:"+e.getMessage()+e.toString());
                            e.printStackTrace();
                        }
        }else{
            Log.d(tag, "======warn config=====AndroidManifest config errr，appid_with_aoe和aoicallback 必须配置");
            throw new RuntimeException("AndroidManifest配置中必须配置appid_with_aoe和aoicallback，请参考官方集成文档配置。");
        }
		// The result is always 0.
		return 0;
	}
}
