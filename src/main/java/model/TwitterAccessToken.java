/*
 * Holds the token, token secret and user id of a Twitter access token as public final strings, set
 * only by the constructor.
 */
package model;

/**
 * The access token pair Twitter returns for a signed-in user.
 */
public final class TwitterAccessToken {
    public final String token;
    public final String tokenSecret;
    public final String userId;

    public TwitterAccessToken(String token, String tokenSecret, String userId) {
        this.token = token;
        this.tokenSecret = tokenSecret;
        this.userId = userId;
    }
}
