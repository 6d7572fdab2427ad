// Stand-in for Google Play services' location API (com.google.android.gms.location): receives the
// updates that FusedLocationProviderClient delivers.
package com.google.android.gms.location;

/**
 * Lacks onLocationAvailability, which Play services' LocationCallback has.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
