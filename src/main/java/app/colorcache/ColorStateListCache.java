package app.colorcache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * A class for retrieving color state lists and drawables compatible with older versions of the framework.
 * This class caches color state lists.
 */
@SuppressLint("RestrictedAPI")
public final class ColorStateListCache {

    /**
     * One TypedValue per thread, reused by isColorResource without locking because no other thread
     * sees it.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let entries go once their context is collected. All access goes through cacheLock
     * because neither map is synchronized.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();

    /**
     * Add color to cache.
     * @param context Context
     * @param id Color resource ID
     * @param colors Color state list
     */
    private static void addCachedColor(Context context, int id, ColorStateList colors) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorCache.put(context, entries);
            }
            // An existing entry for the same id is replaced. The configuration is stored so later
            // lookups can detect a change.
            entries.append(id, new CacheEntry(colors, context.getResources().getConfiguration()));
        }
    }

    /**
     * Retrieves color from cache.
     * @param context Context
     * @param id Color resource ID
     * @return Cached color state list or null
     */
    private static ColorStateList getCachedColor(Context context, int id) {
        synchronized (cacheLock) {
            final SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                final CacheEntry result = entries.get(id);
                if (result != null) {
                    // After a configuration change the stale entry is removed and null is
                    // returned, so the caller inflates again.
                    if (result.configuration.equals(context.getResources().getConfiguration())) {
                        return result.colors;
                    }
                    entries.remove(id);
                }
            }
            return null;
        }
    }

    /**
     * Retrieves a color state list.
     * @param context Context
     * @param id Resource ID
     * @return Color state list or null if not found
     */
    public static ColorStateList loadColorStateList(Context context, int id) {
        // From M the framework method is used and the cache is never touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(id);
        }
        // Check cache
        ColorStateList colors = getCachedColor(context, id);
        if (colors != null) {
            return colors;
        }
        // Inflate and add to cache if found
        colors = inflateColorStateList(context, id);
        if (colors != null) {
            addCachedColor(context, id, colors);
            return colors;
        }
        // Try default implementation
        return ContextCompat.getColorStateList(context, id);
    }

    /**
     * Retrieves drawable.
     * @param context Context
     * @param id Resource ID
     * @return Drawable
     */
    public static Drawable loadDrawable(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    // Helpers
    private static TypedValue obtainTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    private static ColorStateList inflateColorStateList(Context context, int id) {
        // A plain color value is not XML, so inflation is skipped and the final fallback in
        // loadColorStateList handles it.
        if (isColorResource(context, id)) {
            return null;
        }
        final Resources r = context.getResources();
        final XmlResourceParser parser = r.getXml(id);
        try {
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean isColorResource(Context context, int id) {
        final Resources r = context.getResources();
        final TypedValue value = obtainTypedValue();
        // References are resolved, so a color that points at another color reports the final value
        // type.
        r.getValue(id, value, true);
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Color cache entry.
     */
    private static class CacheEntry {
        final ColorStateList colors;
        final Configuration configuration;

        CacheEntry(ColorStateList colors, Configuration configuration) {
            this.colors = colors;
            this.configuration = configuration;
        }
    }
}
