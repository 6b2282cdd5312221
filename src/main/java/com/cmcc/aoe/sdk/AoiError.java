/*
 * Two integer result codes: zero for success and minus one for error.
 */
package com.cmcc.aoe.sdk;

public class AoiError
{
    /**
     * 成功
     */
    public final static int SUCCEED = 0;
    /**
     * 发生错误
     */
    public final static int ERROR = -1;
}
