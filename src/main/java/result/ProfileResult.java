/*
 * Holds the profiles found plus one result code per service, so a caller can show friends from one
 * service while reporting a non-zero code from the other.
 */
package result;

import java.util.List;

import model.Profile;

/**
 * The friends found on the connected services, with each service's result code (0 = ok).
 */
public final class ProfileResult {
    public final List<Profile> profiles;
    public final int facebookCode;
    public final int twitterCode;

    public ProfileResult(List<Profile> profiles, int facebookCode, int twitterCode) {
        this.profiles = profiles;
        this.facebookCode = facebookCode;
        this.twitterCode = twitterCode;
    }
}
