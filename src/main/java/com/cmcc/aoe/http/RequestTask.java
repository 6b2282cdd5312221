/*
 * Runs one HttpRequest through HttpClient and reports the outcome to a ResponseListener on the
 * calling thread. A 200 reply stores the UTF-8 body in request.result and calls onSuccess. A 401
 * gives onError(401, ...), and any other status gives onError(500, ...). UnknownHost, socket and
 * timeout errors stop at once. Other I/O errors and null pointers go to RetryPolicy, which sleeps
 * 1.5 s before each retry. Once retries end, the last error is wrapped in a ConnectException and
 * reported as onError(-1, ...).
 */
package com.cmcc.aoe.http;

import com.cmcc.aoe.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

final class RequestTask implements Runnable {
	
	final String successCode = "SUCCESS";

	final String serverErrorCode = "ERROR_SERVER";

	final String authErrorCode = "ERROR_AUTHORIZATION";
	
	/**
	 * Number of network request retries
	 */
	final int maxRetries = 3;

	private final HttpClient client;

	private HttpRequest request;
	private ResponseListener callback;
	/**
	 * Counts failed attempts across the loop and is never reset, so it limits attempts for the
	 * life of this task.
	 */
	private int retryCount;

	public RequestTask(HttpClient client, HttpRequest request, ResponseListener callback) {
		this.callback = callback;
		this.request = request;
		this.client = client;
	}

	@Override
	public final void run() {
        try {
            boolean retry = true;
            IOException tr = null;
            RetryPolicy retryPolicy = new RetryPolicy();
            while (retry) {
                try {
                    // Caps attempts at three: failures one to three each pass shouldRetry (3 > 3
                    // is false), so the loop sleeps and then breaks here after the third.
                    if (retryCount >= maxRetries) {
                        // retries used up, give up
                        break;
                    }
                    // If the thread is already interrupted, the task returns without calling the
                    // listener.
                    if (!Thread.currentThread().isInterrupted()) {
                        try {
                            HttpResponse httpResponse = client.execute(request);
                            if (!Thread.currentThread().isInterrupted() && request != null) {
                                StatusLine statusLine = httpResponse.getStatusLine();
                                HttpEntity entityResponse = httpResponse.getEntity();

                                String result = (entityResponse == null) ? null : EntityUtils.toString(new BufferedHttpEntity(entityResponse), "UTF-8");

                                if (statusLine.getStatusCode() == 200) {
                                    Log.showTestInfo("AsyncHttpRequest", result);
                                    request.result = result;
                                    callback.onSuccess(result);
                                    return;
                                }
                                if (statusLine.getStatusCode() == 401) {
                                    callback.onError(401, authErrorCode);
                                    return;
                                }
                                // Every status other than 200 and 401 is reported as 500; a 404,
                                // for example, gives onError(500, "ERROR_SERVER").
                                callback.onError(500, serverErrorCode);
                            }
                            return;
                        } catch (IOException e) {
                            //Recoverable I/O exceptions. This occurs when bad connection and server resets  IOException
                            e.printStackTrace();
                            // An interrupted thread ends silently; otherwise the error is rethrown
                            // to the handlers below, which decide on a retry.
                            if (!Thread.currentThread().isInterrupted()) {
                                throw e;
                            }
                            return;
                        }
                    }
                    return;
                } catch (UnknownHostException | SocketException | SocketTimeoutException e) {
                    tr = e;
                    retry = false;
                } catch (IOException e) {
                    tr = e;
                    retry = retryPolicy.shouldRetry(tr, ++retryCount);
                } catch (NullPointerException e) {
                    tr = new IOException("NPE in HttpClient" + e.getMessage());
                    retry = retryPolicy.shouldRetry(tr, ++retryCount);
                }
            }

            // tr holds the last failure, so the message passed to onError comes from it via the
            // cause chain.
            ConnectException connectException = new ConnectException();
            connectException.initCause(tr);
            throw connectException;
        } catch (IOException e) {
        	callback.onError(-1, "IOException-->" + e.getMessage());
        }
	}
}
