// Stand-in for Google Play services' location API (com.google.android.gms.location): the status
// codes a settings check fails with (RESOLUTION_REQUIRED, from CommonStatusCodes).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/**
 * Adds no SETTINGS_CHANGE_UNAVAILABLE, which Play services defines here.
 */
public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    private LocationSettingsStatusCodes() {
    }
}
