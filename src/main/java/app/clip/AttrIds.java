package app.clip;

import tv.obdaria.android.R;

public final class AttrIds {

    /**
     * These arrays are shared and mutable, so callers must not write into them.
     */
    public static final int[] ATTR_IDS_SHOW_DRAWABLES = {R.attr.showDrawables};
    public static final int[] ATTR_IDS_ACCENT = {R.attr.accent};
    public static final int[] ATTR_IDS_TAB_TITLES = {R.attr.tabTitles};
    /**
     * Holds two ids, so the order matters to any reader that indexes it.
     */
    public static final int[] ATTR_IDS_VIDEO_VIEW = {R.attr.keepPlaying, R.attr.animateThumbnail};
    public static final int[] ATTR_IDS_ROBOTO_TYPEFACE = {R.attr.robotoTypeface};
    /**
     * refreshEnabled (boolean, true by default): the one attr of RefreshingListView; not pinned.
     */
    public static final int[] ATTR_IDS_REFRESHING_LIST_VIEW = {R.attr.refreshEnabled};

}
