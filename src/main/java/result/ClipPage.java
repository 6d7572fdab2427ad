/*
 * Pairs one page's items with its paging data; the generic type lets clips, profiles, comments and
 * tags share it.
 */
package result;

import java.util.List;

import model.PageInfo;

/**
 * One page of a paged list reply: its items and its paging data.
 */
public class ClipPage<T> {
    public final List<T> clips;
    public final PageInfo pageInfo;

    public ClipPage(List<T> clips, PageInfo pageInfo) {
        this.clips = clips;
        this.pageInfo = pageInfo;
    }
}
