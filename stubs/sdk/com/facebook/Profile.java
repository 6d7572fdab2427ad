// Stand-in for the Facebook sign-in service (com.facebook.*): the signed-in user's public profile.
package com.facebook;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class Profile {
    private static Profile current;

    private final String id;
    private final String name;
    private final String pictureUrl;

    public Profile(String id, String name, String pictureUrl) {
        this.id = id;
        this.name = name;
        this.pictureUrl = pictureUrl;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old;
        synchronized (Profile.class) {
            old = current;
            current = profile;
        }
        if (old != profile) {
            ProfileTracker.TRACKING.notifyChanged(t -> t.onCurrentProfileChanged(old, profile));
        }
    }

    /** Loads the profile of the current token's user; without a valid token the profile is cleared. */
    public static void fetchProfileForCurrentAccessToken() {
        // Answered from StandInAccount without the SDK's Graph request.
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken token = AccessToken.getCurrentAccessToken();
            StandInAccount account = StandInAccount.get();
            if (token != null && account != null && account.issued(token)) {
                setCurrentProfile(new Profile(account.id, account.name, account.pictureUrl));
            } else {
                setCurrentProfile(null);
            }
        });
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getProfilePictureUri(int width, int height) {
        // Built from the stored pictureUrl, not from the user id as the SDK does; a null URL gives
        // only the width and height query.
        return Uri.parse(pictureUrl == null ? "" : pictureUrl).buildUpon()
                .appendQueryParameter("width", Integer.toString(width))
                .appendQueryParameter("height", Integer.toString(height)).build();
    }
}
