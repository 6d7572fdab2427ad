/*
 * Holds the parts of a Reddit OAuth2 token reply for the signed-in account as public final fields,
 * set once by the constructor with no null or range checks.
 */
package model;

/**
 * The Reddit OAuth2 token pair of the signed-in Reddit account.
 */
public final class RedditToken {
    public final String accessToken;
    public final String tokenType;
    public final int expiresIn;
    public final String scope;
    public final String refreshToken;

    public RedditToken(String accessToken, String tokenType, int expiresIn, String scope, String refreshToken) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.scope = scope;
        this.refreshToken = refreshToken;
    }
}
