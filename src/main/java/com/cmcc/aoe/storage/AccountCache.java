package com.cmcc.aoe.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The apps' accounts (AppRecord), one per app id, kept in the "aoe_account" preferences so the
 * service, the app's own process (AoeHelperInternal) and later runs read the same tokens.
 */
public final class AccountCache {

    private static AccountCache instance;

    private final SharedPreferences prefs;

    private AccountCache(Context context) {
        // MODE_MULTI_PROCESS makes values written by another process get reread.
        prefs = context.getSharedPreferences("aoe_account", Context.MODE_MULTI_PROCESS);
    }

    public static synchronized AccountCache getInstance(Context context) {
        if (instance == null) {
            instance = new AccountCache(context);
        }
        return instance;
    }

    /**
     * Returns the record of appId, or null.
     */
    public AppRecord getRecord(String appId) {
        return toRecord(appId, prefs.getString(appId, null));
    }

    /**
     * Returns the first record of packageName, or null.
     */
    public AppRecord getByPackage(String packageName) {
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            AppRecord record = toRecord(e.getKey(), (String) e.getValue());
            if (record != null && TextUtils.equals(packageName, record.packageName)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Adds the record, or replaces the one with the same app id.
     */
    public void saveRecord(AppRecord record) {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", record.packageName);
            json.put("token", record.token);
            json.put("secondAppId", record.secondAppId);
        } catch (JSONException e) {
            // not thrown: the keys are never null
        }
        prefs.edit().putString(record.appId, json.toString()).commit();
    }

    /**
     * Removes the records of packageName.
     */
    public void remove(String packageName) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            AppRecord record = toRecord(e.getKey(), (String) e.getValue());
            if (record != null && TextUtils.equals(packageName, record.packageName)) {
                editor.remove(e.getKey());
            }
        }
        editor.commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    /**
     * Whether the REG must carry the full user agent: true while no app has an account yet or an
     * app is still waiting for its token.
     */
    public boolean isUa() {
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            AppRecord record = toRecord(e.getKey(), (String) e.getValue());
            if (record == null || TextUtils.isEmpty(record.token)) {
                return true;
            }
        }
        return all.isEmpty();
    }

    private static AppRecord toRecord(String appId, String value) {
        if (value == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(value);
            AppRecord record = new AppRecord(appId, json.optString("packageName", null),
                    json.optString("token", null));
            record.secondAppId = json.optString("secondAppId", null);
            return record;
        } catch (JSONException e) {
            return null;
        }
    }
}
