// Stand-in for the Facebook sign-in service (com.facebook.*): told on the main thread when the
// current access token changes, between startTracking and stopTracking.
package com.facebook;

/**
 * Not tracking until startTracking, whereas the SDK's constructor starts tracking.
 */
public abstract class AccessTokenTracker {
    static final Tracking<AccessTokenTracker> TRACKING = new Tracking<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        TRACKING.start(this);
    }

    public void stopTracking() {
        TRACKING.stop(this);
    }
}
