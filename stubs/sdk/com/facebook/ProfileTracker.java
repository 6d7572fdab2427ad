// Stand-in for the Facebook sign-in service (com.facebook.*): told on the main thread when the
// current profile changes, between startTracking and stopTracking.
package com.facebook;

/**
 * Not tracking until startTracking; the SDK's constructor starts it.
 */
public abstract class ProfileTracker {
    static final Tracking<ProfileTracker> TRACKING = new Tracking<>();

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        TRACKING.start(this);
    }

    public void stopTracking() {
        TRACKING.stop(this);
    }
}
