// Stand-in for the Facebook sign-in service's share API (com.facebook.share.model): what a share
// dialog posts.
package com.facebook.share.model;

import android.net.Uri;

/**
 * Holds only the URL; the SDK's class also carries hashtag, place, people and ref.
 */
public abstract class ShareContent {
    private final Uri contentUrl;

    protected ShareContent(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }
}
