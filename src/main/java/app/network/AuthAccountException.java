/*
 * An AuthFailureError subtype with a message only, so Volley reports it through the request's
 * error listener.
 */
package app.network;

import com.android.volley.AuthFailureError;

/**
 * An account or token could not be had for a request; thrown from getHeaders.
 */
public class AuthAccountException extends AuthFailureError {
    public AuthAccountException(String message) {
        super(message);
    }
}
