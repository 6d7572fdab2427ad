/*
 * A VolleyError carrying only a message and no network response, so error listeners can tell it
 * apart by its type.
 */
package app.error;

import com.android.volley.VolleyError;

/**
 * reddit refused a submission (rate limit or duplicate); the message is shown to the user.
 */
public class RedditRateLimitError extends VolleyError {
    public RedditRateLimitError(String message) {
        super(message);
    }
}
