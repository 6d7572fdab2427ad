/*
 * Builds one started Volley request queue with no response cache, plus an in-memory bitmap cache,
 * and hands both out to callers. When the external_api_base_url string is non-empty, every request
 * URL on one of the listed outside hosts is rewritten by rewriteExternalUrl to go under that base.
 * Otherwise URLs go out unchanged.
 */
package storage;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import cache.ImageCache;
import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

/**
 * The app's Volley request queue and its bitmap cache.
 */
public final class SessionStore {
    /**
     * The hosts of the outside services (Twitter, reddit) that external_api_base_url replaces.
     */
    private static final String[] EXTERNAL_URL_PREFIXES = {
            "https://api.twitter.com/", "https://www.reddit.com/", "https://oauth.reddit.com/"};

    private final RequestQueue requestQueue;
    private final ImageCache bitmapCache;

    public SessionStore() {
        final String externalBase = RkApplication.getInstance().getString(R.string.external_api_base_url);
        // HurlStack accepts an optional URL rewriter. Passing null turns rewriting off, so an
        // empty resource leaves every URL as given.
        final HurlStack stack = new HurlStack(TextUtils.isEmpty(externalBase) ? null
                : url -> rewriteExternalUrl(externalBase, url));
        // With NoCache, every response comes from the network and nothing is kept between
        // requests.
        requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
        requestQueue.start();
        // An eighth of the heap the app may use, in kilobytes.
        bitmapCache = new ImageCache((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    /**
     * Example: https://api.twitter.com/oauth/request_token gives
     * base + "/api.twitter.com/oauth/request_token"; other URLs are kept.
     */
    public static String rewriteExternalUrl(String base, String url) {
        for (String prefix : EXTERNAL_URL_PREFIXES) {
            if (url.startsWith(prefix)) {
                // Only the scheme is dropped, so the host becomes the first path segment under the
                // base. The first matching prefix wins.
                return base + "/" + url.substring("https://".length());
            }
        }
        return url;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> Request<T> add(Request<T> request) {
        return requestQueue.add(request);
    }

    /**
     * Cancels every queued request whose tag is the given owner.
     */
    public void cancelRequests(Object tag) {
        requestQueue.cancelAll(tag);
    }

    public ImageCache getBitmapCache() {
        return bitmapCache;
    }
}
