/*
 * Extends Volley's default retry with a one-time token check on 401. The request records the token
 * it sent with setToken. retry then asks the user settings to verify that token, keeps any
 * different token it gets back and returns normally, which makes Volley send the request again.
 */
package app.net;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

import app.clip.Services;

/**
 * Retry policy of requests sent with the account's token. A 401 asks the account manager to
 * verify (and if need be refresh) the token that was sent; when that gives a new token the
 * request is sent once more, and getHeaders picks the new token up.
 */
public class AppRetryPolicy extends DefaultRetryPolicy {
    private String token;
    private boolean tokenVerified;

    public AppRetryPolicy() {
        super();
    }

    public AppRetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        super(timeoutMs, maxRetries, backoffMultiplier);
    }

    /**
     * The token the request's Authorization header carries.
     */
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            if (tokenVerified || token == null) {
                throw error;
            }
            // Set before verifying, so each policy instance tries at most once, even when
            // verification fails.
            tokenVerified = true;
            final String newToken = Services.getUserSettings().verifyToken(token);
            if (newToken == null || newToken.equals(token)) {
                throw error;
            }
            token = newToken;
            // Returning without super.retry leaves the retry count and timeout unchanged, so this
            // resend does not use up one of the normal retries.
            return;
        }
        super.retry(error);
    }
}
