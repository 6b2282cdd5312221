package com.cmcc.aoe.storage;

/**
 * An app's account in AccountCache: its app id, package, the token the gateway gave it and, when
 * it registered under a secondary app id, that id.
 */
public final class AppRecord {

    public String appId;

    public String packageName;

    /**
     * token from the gateway's REGRSP; null or "" while the app is not registered
     */
    public String token;

    public String secondAppId;

    public AppRecord(String appId, String packageName) {
        this(appId, packageName, null);
    }

    public AppRecord(String appId, String packageName, String token) {
        this.appId = appId;
        this.packageName = packageName;
        this.token = token;
    }
}
