package com.cmcc.aoe.storage;

import android.content.Context;

import com.cmcc.aoe.util.AoeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The installed apps that carry the AOE service, as last synced from the package manager
 * (AoeUtil.syncAllApps).
 */
public final class AoeInstalledAppFinder {

    private static volatile AoeInstalledAppFinder instance;

    /**
     * replaced whole on every change, so readers never see a list being changed
     */
    private volatile List<AoeAppInfo> apps = new ArrayList<AoeAppInfo>();

    /**
     * The first call in a process syncs the list, so lookups find the installed apps before any
     * other sync ran.
     */
    public static AoeInstalledAppFinder getInstance(Context context) {
        if (instance == null) {
            instance = new AoeInstalledAppFinder();
            AoeUtil.syncAllApps(context);
        }
        return instance;
    }

    /**
     * Replaces the list; getInstance must have been called.
     */
    public static void syncApps(List<AoeAppInfo> list) {
        instance.apps = new ArrayList<AoeAppInfo>(list);
    }

    /**
     * Returns the public apps (isPublic true) or the private ones, the highest AOE version first,
     * then by package name, so every app on the phone picks the same first one.
     */
    public List<AoeAppInfo> getApps(boolean isPublic) {
        String flag = isPublic ? "0" : "1";
        List<AoeAppInfo> result = new ArrayList<AoeAppInfo>();
        for (AoeAppInfo info : apps) {
            if (flag.equals(info.privateFlag)) {
                result.add(info);
            }
        }
        Collections.sort(result, new Comparator<AoeAppInfo>() {
            @Override
            public int compare(AoeAppInfo a, AoeAppInfo b) {
                int diff = AoeUtil.compareVersion(b.version, a.version);
                return diff != 0 ? diff : a.packageName.compareTo(b.packageName);
            }
        });
        return result;
    }

    public AoeAppInfo getAppInfo(String appId) {
        for (AoeAppInfo info : apps) {
            if (info.appId.equals(appId)) {
                return info;
            }
        }
        return null;
    }

    public AoeAppInfo findByPackage(String packageName) {
        for (AoeAppInfo info : apps) {
            if (info.packageName.equals(packageName)) {
                return info;
            }
        }
        return null;
    }

    public void removeApp(String packageName) {
        List<AoeAppInfo> list = new ArrayList<AoeAppInfo>(apps);
        list.remove(findByPackage(packageName));
        apps = list;
    }
}
