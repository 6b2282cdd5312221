/*
 * Keeps this app's records of AOE-capable apps in step with package installs and removals. A plain
 * removal of another package drops it from AccountCache and AoeInstalledAppFinder. An install
 * resolves the package's AOE service info, saves an AppRecord for its appId when none exists yet,
 * and wakes the AOE services. Removals that are part of an update are only logged, and every
 * exception is caught and logged so the receiver does not throw.
 */
package com.cmcc.aoe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcc.aoe.storage.AccountCache;
import com.cmcc.aoe.storage.AoeAppInfo;
import com.cmcc.aoe.storage.AoeInstalledAppFinder;
import com.cmcc.aoe.storage.AppRecord;
import com.cmcc.aoe.util.AoeUtil;
import com.cmcc.aoe.util.Log;

/**
 * 监听已安装APP的安装、更新、删除、覆盖安装的广播接收器
 *
 */
public class PackageReceiver extends BroadcastReceiver {

    private final String tag = "PackageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            Log.showTestInfo(tag, "onReceive:" + action + "," + context.getPackageName());
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // EXTRA_REPLACING set to true marks the removal half of an update. The package
                // stays installed, so its records are kept.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    String pkgName = intent.getData().getSchemeSpecificPart();
                    AoeAppInfo localapp = AoeInstalledAppFinder.getInstance(context).findByPackage(pkgName);
                    Log.d(tag, "onPackageReplace app name is:" + pkgName);
                    if (localapp != null) {//sp or aoe 有之前安装的,
                        String runningPkg = AoeUtil.getRunningServicePackage(context);
                        if (!TextUtils.isEmpty(runningPkg)) {
                            if (TextUtils.equals(pkgName, runningPkg)) {// 覆盖安装，服务在运行
                            }
                        }
                    }
                } else {

                    try {
                        // getSchemeSpecificPart turns the data "package:com.example.app" into
                        // "com.example.app".
                        String pkgName = intent.getData().getSchemeSpecificPart();
                        AoeAppInfo localapp = AoeInstalledAppFinder.getInstance(context).findByPackage(pkgName);
                        Log.d(tag, "onPackageRemove remove app name is:" + pkgName);
                        // A package unknown to AoeInstalledAppFinder has no AOE records, so there
                        // is nothing to remove.
                        if (localapp == null) {//sp 没下过aoe
                            return;
                        }
                        String runningpkg = AoeUtil.getRunningServicePackage(context);
                        if (!TextUtils.isEmpty(runningpkg)) {
                            if (TextUtils.equals(pkgName, runningpkg)) {//卸载应用是aoe 正在使用的
                            }
                        }
                        // 不是自己卸载
                        if (!TextUtils.equals(pkgName, context.getPackageName())) {
                            AccountCache.getInstance(context).remove(pkgName);
                            AoeInstalledAppFinder.getInstance(context).removeApp(pkgName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                String dataString = intent.getDataString();
                // Strips the "package:" prefix, so "package:com.example.app" gives
                // "com.example.app". A null data string throws here and ends in the outer catch.
                String pkgName = dataString.substring("package:".length());
                Log.i(tag, "onPackageAdd package name is: " + pkgName + ",current packagename:" + context.getPackageName());
                AoeAppInfo aoeAppInfo = AoeUtil.resolveAoeServiceInfo(context, pkgName);
                // A package without AOE service info is not recorded, but it still triggers a
                // service wake.
                if (aoeAppInfo == null) {
                    AoeUtil.wakeAoeServices(context, "com.synolor.aoe.package.connect");
                    return;
                }

                AppRecord existing = AccountCache.getInstance(context).getByPackage(pkgName);
                // An existing record is left as it is, so a reinstall or a repeated broadcast does
                // not overwrite the stored appId.
                if (existing == null) {
                    AppRecord record = new AppRecord(aoeAppInfo.appId, pkgName);
                    AccountCache.getInstance(context).saveRecord(record);
                }
                AoeUtil.wakeAoeServices(context, "com.synolor.aoe.package.connect");
            }
        }catch(Exception e){
            Log.showTestInfo(tag, "onReceive Exception: "+e.getMessage());
        }

    }

}
