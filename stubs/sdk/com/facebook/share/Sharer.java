// Stand-in for the Facebook sign-in service's share API (com.facebook.share).
package com.facebook.share;

public interface Sharer {
    /**
     * Empty, without the SDK's getPostId().
     */
    final class Result {
    }
}
