/*
 * Holds a Twitter request token, its secret and the reply's confirmed flag as public final fields,
 * set once.
 */
package model;

/**
 * The request token pair Twitter returns before the user authorises the app.
 */
public final class TwitterRequestToken {
    public final String token;
    public final String tokenSecret;
    public final boolean confirmed;

    public TwitterRequestToken(String token, String tokenSecret, boolean confirmed) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.confirmed = confirmed;
    }
}
