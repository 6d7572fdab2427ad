/*
 * Holds one shared instance each of the app-wide stores, network monitor, location controller,
 * playback session and account manager in static fields. initAll constructs all of them and the
 * getters hand them out. Each getter returns null until initAll has run. A second call to initAll
 * replaces every instance with a fresh one.
 */
package app.clip;

import android.annotation.SuppressLint;

import accountauth.AuthAccountManager;

import app.api.BookmarkStore;
import app.api.NetworkMonitor;

import storage.PreferenceStore;
import storage.SessionStore;

public final class Services {

    private static PreferenceStore preferenceStore;
    private static BookmarkStore bookmarkStore;
    private static NetworkMonitor networkMonitor;
    private static SessionStore sessionStore;
    /**
     * Silences Android lint's static-field-leak warning for this field only.
     */
    @SuppressLint("StaticFieldLeak")
    private static tv.obdaria.android.google.LocationController locationController;
    private static app.playback.PlaybackSession playbackSession;
    private static AuthAccountManager userSettings;

    public static PreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    public static BookmarkStore getBookmarkStore() {
        return bookmarkStore;
    }

    public static NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public static SessionStore getSessionStore() {
        return sessionStore;
    }

    public static tv.obdaria.android.google.LocationController getLocationController() {
        return locationController;
    }

    public static app.playback.PlaybackSession getPlaybackSession() {
        return playbackSession;
    }

    public static AuthAccountManager getUserSettings() {
        return userSettings;
    }


    /**
     * Construction runs in the order written, so a constructor that reads another holder through a
     * getter sees only the holders created before it.
     */
    public static void initAll() {
        userSettings = new AuthAccountManager();
        networkMonitor = new NetworkMonitor();
        locationController = new tv.obdaria.android.google.LocationController();
        playbackSession = new app.playback.PlaybackSession();
        bookmarkStore = new BookmarkStore();
        preferenceStore = new PreferenceStore();
        sessionStore = new SessionStore();
    }
   
}
