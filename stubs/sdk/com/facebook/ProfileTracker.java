// Stand-in for the Facebook sign-in service (com.facebook.*): told on the main thread when the
// current profile changes, between startTracking and stopTracking.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> tracking = new ArrayList<>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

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

    static void notifyChanged(Profile oldProfile, Profile newProfile) {
        List<ProfileTracker> trackers;
        synchronized (tracking) {
            trackers = new ArrayList<>(tracking);
        }
        for (ProfileTracker tracker : trackers) {
            new Handler(Looper.getMainLooper()).post(() -> {
                boolean still;
                synchronized (tracking) {
                    still = tracking.contains(tracker);
                }
                if (still) {
                    tracker.onCurrentProfileChanged(oldProfile, newProfile);
                }
            });
        }
    }
}
