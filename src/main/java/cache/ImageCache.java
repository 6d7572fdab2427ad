/*
 * Keeps decoded bitmaps in an LRU map whose size is counted in kilobytes, and serves Volley's
 * ImageLoader through getBitmap and putBitmap, which map straight onto the LRU get and put.
 */
package cache;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache, sized in kilobytes; also the cache of the Volley ImageLoader.
 */
public class ImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    /**
     * maxKilobytes is the LRU limit, so it must be in the same unit that sizeOf returns.
     */
    public ImageCache(int maxKilobytes) {
        super(maxKilobytes);
    }

    /**
     * Example: ("content://p/1", 80, 80, CENTER_CROP) gives "#W80#H80#S6content://p/1", so the same
     * image at another size or scale type is another entry.
     */
    public static String buildKey(String uri, int maxWidth, int maxHeight, ImageView.ScaleType scaleType) {
        return "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + uri;
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Integer division: a 100x100 ARGB_8888 bitmap of 40000 bytes counts as 39, and a bitmap
        // under 1024 bytes counts as 0.
        return bitmap.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String key) {
        return get(key);
    }

    @Override
    public void putBitmap(String key, Bitmap bitmap) {
        put(key, bitmap);
    }
}
