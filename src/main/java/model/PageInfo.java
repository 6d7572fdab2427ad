/*
 * Immutable paging data of a list reply. A null nextUrl marks the last page, and a null
 * previousUrl marks the first.
 */
package model;

import java.net.URL;

/**
 * Paging data of a list reply: the total count and the neighbouring pages (null when none).
 */
public final class PageInfo {
    public final int count;
    public final URL previousUrl;
    public final URL nextUrl;

    public PageInfo(int count, URL previousUrl, URL nextUrl) {
        this.count = count;
        this.previousUrl = previousUrl;
        this.nextUrl = nextUrl;
    }
}
