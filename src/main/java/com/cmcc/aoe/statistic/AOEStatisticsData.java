/*
 * Plain data holder for one statistics entry, with string type codes as constants and public
 * mutable fields without validation.
 */
package com.cmcc.aoe.statistic;

public class AOEStatisticsData {
    public static final String AOE_STA_TYPE_APPNOTI = "01";
    public static final String AOE_STA_TYPE_APPSTOP = "02";
    public static final String AOE_STA_TYPE_APPFLUX = "03";
    public static final String AOE_STA_TYPE_AOEERROR = "04";
    public static final String AOE_STA_TYPE_APPSTART = "06";
    /**
     * Three digits long, unlike the two-digit codes above.
     */
    public static final String AOE_STA_TYPE_UPLOAD = "100";
    
    public long mLogTime;
    public String mAppid;
    public String mStaType;
    public String mLogData;
}
