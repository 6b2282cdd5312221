package com.cmcc.aoe;

/**
 * Version related configuration,this file control the version of SDK output<br>
 * SDK VERSION: 1.2.4 date 20170401
 */
public class AoeVer {
    /**
     * build date of the SDK
     */
    public static final String add_String = "20170401";
    
    /**
     * version of the SDK
     */
    public static final String Ver = "1.2.4";

    public final String Version = Ver;
}
