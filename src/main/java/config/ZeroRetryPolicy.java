/*
 * Passes the timeout, retry count and backoff unchanged to AppRetryPolicy, so the caller's
 * arguments decide how retries behave.
 */
package config;

import app.net.AppRetryPolicy;

/**
 * Policy for requests that must not be sent twice, such as creating a clip: built with zero
 * retries, it keeps only the token check of AppRetryPolicy.
 */
public class ZeroRetryPolicy extends AppRetryPolicy {
    public ZeroRetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        super(timeoutMs, maxRetries, backoffMultiplier);
    }
}
