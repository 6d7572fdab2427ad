// Stand-in for the Facebook sign-in service (com.facebook.*): the error a login or share callback
// receives (the stand-in itself reports none).
package com.facebook;

/**
 * Only the no-argument constructor; the SDK's also takes a message or a cause.
 */
public class FacebookException extends RuntimeException {
}
