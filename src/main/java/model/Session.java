/*
 * Pairs the profile and credential from a social sign-in; callers must check each for null.
 */
package model;

/**
 * A social sign-in reply: the profile and its credential, either may be null.
 */
public final class Session {
    public final Profile profile;
    public final AuthToken credential;

    public Session(Profile profile, AuthToken credential) {
        this.profile = profile;
        this.credential = credential;
    }
}
