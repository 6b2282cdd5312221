/*
 * Tracks a reconnect delay in milliseconds and counts how many times it has been raised.
 */
package com.cmcc.aoe.net;

public final class BackoffPolicy {

    public int retryCount = 0;
    public volatile int delay = 30000;
    private final int maxRetries = 3;
    public int minDelay = 3000;
    private final float backoffFactor = 1.0F;

    public final int getDelay() {
        // Delay is capped at 120 seconds
        if (120000 <= delay)
            return 120000;

        return delay;
    }

    public final void increaseDelay() {
        retryCount++;
        // With a factor of 1.0 the delay doubles on each call: 30000, then 60000, then 120000.
        // From the second call on, getDelay reports 120000.
        delay = (int) (delay + delay * backoffFactor);
    }
}
