/*
 * Holds four integer resource identifiers as public constants for other classes.
 */
package app.ids;

public final class ResourceIds {
    public static final int appName = 2131820551;
    public static final int decline = 2131820913;
    public static final int noThanks = 2131820925;
    public static final int remindMeLater = 2131820926;
}
