// Stand-in for the Facebook sign-in service (com.facebook.*): told on the main thread when the
// current access token changes, between startTracking and stopTracking.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> tracking = new ArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        synchronized (tracking) {
            if (!tracking.contains(this)) {
                tracking.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (tracking) {
            tracking.remove(this);
        }
    }

    static void notifyChanged(AccessToken oldToken, AccessToken newToken) {
        List<AccessTokenTracker> trackers;
        synchronized (tracking) {
            trackers = new ArrayList<>(tracking);
        }
        for (AccessTokenTracker tracker : trackers) {
            new Handler(Looper.getMainLooper()).post(() -> {
                boolean still;
                synchronized (tracking) {
                    still = tracking.contains(tracker);
                }
                if (still) {
                    tracker.onCurrentAccessTokenChanged(oldToken, newToken);
                }
            });
        }
    }
}
