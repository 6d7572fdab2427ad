/*
 * Immutable holder of the OAuth2 access and refresh tokens. expiresIn is a lifetime, not a point
 * in time.
 */
package model;

/**
 * The API's OAuth2 credential; expiresIn is in seconds.
 */
public final class AuthToken {
    public final String accessToken;
    public final long expiresIn;
    public final String refreshToken;

    public AuthToken(String accessToken, long expiresIn, String refreshToken) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
    }
}
