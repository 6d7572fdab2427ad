// Stand-in for Google Play services' location API (com.google.android.gms.location): the result of
// a successful settings check.
package com.google.android.gms.location;

/**
 * Carries no LocationSettingsStates, unlike Play services' response.
 */
public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
