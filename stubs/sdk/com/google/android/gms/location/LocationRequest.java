// Stand-in for Google Play services' location API (com.google.android.gms.location), which the
// registry does not serve beside play-services-base 18.1.0. Only the members the app calls.
package com.google.android.gms.location;

/** How often and how precisely location updates are wanted. */
public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long fastestInterval = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The app asks for balanced accuracy only, which FusedLocationProviderClient serves. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** The updates are paced by the fastest interval (LocationManager's minimum time). */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
