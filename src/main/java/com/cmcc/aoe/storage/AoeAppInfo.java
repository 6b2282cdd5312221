package com.cmcc.aoe.storage;

/**
 * An installed app that carries the AOE service, as AoeUtil reads it from the package manager.
 */
public final class AoeAppInfo {

    /**
     * app id from the app's meta-data appid_with_aoe
     */
    public String appId;

    /**
     * AOE version of the app's service, e.g. "1.2.4"
     */
    public String version;

    public String packageName;

    /**
     * class name of the app's AOE service
     */
    public String serviceName;

    /**
     * last change of the app's apk file, epoch milliseconds as text
     */
    public String apkTime;

    /**
     * "1" when the app's AOE service is private (not exported), "0" when it is public
     */
    public String privateFlag;

    @Override
    public String toString() {
        return "AoeAppInfo [appId=" + appId + ", version=" + version + ", packageName=" + packageName
                + ", serviceName=" + serviceName + ", apkTime=" + apkTime + ", privateFlag=" + privateFlag + "]";
    }
}
