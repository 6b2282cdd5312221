package com.cmcc.aoe.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;

final class RetryPolicy {

	/**
     * Number of network request retries
     */
    private final int maxRetries;

    /**
     * Exceptions that should be retried.
     */
    private static HashSet retryableExceptions = new HashSet();

    /**
     * Exceptions that shouldn't be retried.
     */
    private static HashSet fatalExceptions = new HashSet();

    static {
        retryableExceptions.add(NoHttpResponseException.class);
        retryableExceptions.add(UnknownHostException.class);
        retryableExceptions.add(SocketException.class);

        fatalExceptions.add(InterruptedIOException.class);
        fatalExceptions.add(SSLException.class);
    }

    /**
     * Create a new retry policy
     */
    public RetryPolicy() {
    	this.maxRetries = 3;
    } 

    /**
     * Returns true if an exception should be retried and false otherwise.
     *
     * @param e        Exception that was thrown.
     * @param retryNum Current retry that is being retried.
     * @return true if an exception should be retried and false otherwise.
     */
    public final boolean shouldRetry(IOException e, int retryNum) {
        boolean shouldRetry = true;
        if (retryNum > maxRetries) {
            shouldRetry = false;
        } else if (matchesAny(fatalExceptions, e)) { //checks for fatal exceptions
            shouldRetry = false;
        } else if (matchesAny(retryableExceptions, e)) {
            shouldRetry = true;
        }

        if (shouldRetry)
            SystemClock.sleep(1500);
        else
            e.printStackTrace();

        return shouldRetry;
    }

    private static boolean matchesAny(HashSet exceptions, Throwable e) {
        for (Object ex : exceptions) {
            if (((Class) ex).isInstance(e)) {
                return true;
            }
        }
        return false;
    }
}
