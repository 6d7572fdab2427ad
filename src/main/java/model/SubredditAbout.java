/*
 * Holds a subreddit's name, public description and submission text as public final fields that
 * only the constructor assigns.
 */
package model;

/**
 * A subreddit's about data: its name, public description and submission rules ("" when none).
 */
public final class SubredditAbout {
    public final String displayName;
    public final String publicDescription;
    public final String submitText;

    public SubredditAbout(String displayName, String publicDescription, String submitText) {
        this.displayName = displayName;
        this.publicDescription = publicDescription;
        this.submitText = submitText;
    }
}
