/*
 * Callback pair through which RequestTask reports request outcomes.
 */
package com.cmcc.aoe.http;

/**
 * Listen for HttpRequest
 */
public interface ResponseListener {
	void onSuccess(Object data);

    void onError(int code, String message);
}
