package app.clip;

public final class AttrIds {

    /**
     * PRIMARY and SECONDARY hold the same id. These arrays are shared and mutable, so callers must
     * not write into them.
     */
    public static final int[] ATTR_IDS_PRIMARY = {2130969121};
    public static final int[] ATTR_IDS_SECONDARY = {2130969121};
    public static final int[] ATTR_IDS_ACCENT = {2130968817};
    public static final int[] ATTR_IDS_TINT = {2130969174};
    /**
     * Holds two ids, so the order matters to any reader that indexes it.
     */
    public static final int[] ATTR_IDS_PAIR = {2130968861, 2130969123};
    public static final int[] ATTR_IDS_OUTLINE = {2130969095};
    /**
     * refreshEnabled (boolean, true by default): the one attr of RefreshingListView; not pinned.
     */
    public static final int[] ATTR_IDS_REFRESHING_LIST_VIEW = {tv.obdaria.android.R.attr.refreshEnabled};

}
