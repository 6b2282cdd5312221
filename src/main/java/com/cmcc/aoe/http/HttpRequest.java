package com.cmcc.aoe.http;

import java.util.concurrent.ConcurrentHashMap;

public abstract class HttpRequest {
    public String url;
    /**
     * Request parameters
     */
    protected ConcurrentHashMap params;
    /**
     * Request headers
     */
    protected ConcurrentHashMap headers;
    /**
     * Extra key/value
     */
    protected ConcurrentHashMap extras;

    /**
     * Response body of the last successful request
     */
    public String result;

    public HttpRequest() {
        this.params = new ConcurrentHashMap();
        this.headers = new ConcurrentHashMap();
        this.extras = new ConcurrentHashMap();
    }

    public abstract String getBody();

}
