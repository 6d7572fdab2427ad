package app.clip;

import android.annotation.SuppressLint;

import accountauth.AuthAccountManager;

import app.api.BookmarkStore;
import app.api.NetworkMonitor;

import storage.PreferenceStore;
import storage.SessionStore;

/**
 * Static holder for app-wide single instances. Every getter returns null until initAll has run.
 */
public final class Services {

    private static PreferenceStore preferenceStore;
    private static BookmarkStore networkClient;
    private static NetworkMonitor contentConfig;
    private static SessionStore sessionStore;
    /**
     * Lint's static-field leak warning is suppressed for this field only.
     */
    @SuppressLint("StaticFieldLeak")
    private static tv.obdaria.android.google.LocationController googleClient;
    private static app.playback.PlaybackSession imageLoader;
    private static AuthAccountManager userSettings;

    public static PreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public static BookmarkStore getNetworkClient() {
        return networkClient;
    }

    public static NetworkMonitor getContentConfig() {
        return contentConfig;
    }

    public static SessionStore getSessionStore() {
        return sessionStore;
    }

    public static tv.obdaria.android.google.LocationController getGoogleClient() {
        return googleClient;
    }

    public static app.playback.PlaybackSession getImageLoader() {
        return imageLoader;
    }

    public static AuthAccountManager getUserSettings() {
        return userSettings;
    }


    /**
     * Call once before any getter is used. Each call builds new instances and replaces all fields,
     * while earlier references keep the old objects.
     */
    public static void initAll() {
        userSettings = new AuthAccountManager();
        contentConfig = new NetworkMonitor();
        googleClient = new tv.obdaria.android.google.LocationController();
        imageLoader = new app.playback.PlaybackSession();
        networkClient = new BookmarkStore();
        preferenceStore = new PreferenceStore();
        sessionStore = new SessionStore();
    }
   
}
