/*
 * Holds a Twitter account's id, display name, screen name and profile image URL as public final
 * strings; the id is kept as a string, not a number.
 */
package model;

/**
 * A Twitter account from verify_credentials; profileImageUrl is null for the default image.
 */
public final class TwitterUser {
    public final String id;
    public final String name;
    public final String screenName;
    public final String profileImageUrl;

    public TwitterUser(String id, String name, String screenName, String profileImageUrl) {
        this.id = id;
        this.name = name;
        this.screenName = screenName;
        this.profileImageUrl = profileImageUrl;
    }
}
