/*
 * Thin static access to the application's default SharedPreferences. Getters return the given
 * default when a key is missing. Each put or remove opens its own editor and calls apply(), so the
 * change is seen in memory at once and written to disk in the background. Two calls in a row are
 * two separate commits, not one atomic edit.
 */
package app.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tv.obdaria.android.RkApplication;

public final class PrefsStore {

    public static int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    /**
     * Obtained from the application context, so every caller shares the same preferences file.
     */
    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RkApplication.getInstance());
    }

    public static void remove(String key) {
        final SharedPreferences.Editor edit = preferences().edit();
        edit.remove(key);
        edit.apply();
    }

    public static void putInt(String key, int value) {
        final SharedPreferences.Editor edit = preferences().edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void putString(String key, String value) {
        final SharedPreferences.Editor edit = preferences().edit();
        edit.putString(key, value);
        edit.apply();
    }

    public static void putBoolean(String key, boolean value) {
        final SharedPreferences.Editor edit = preferences().edit();
        edit.putBoolean(key, value);
        edit.apply();
    }
}
