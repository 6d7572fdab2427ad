// Stand-in for Google Play services' location API (com.google.android.gms.location): checks that
// the device's location providers are on. When none is, the task fails with a
// ResolvableApiException whose resolution opens the system location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Priorities are not consulted: any enabled network or GPS provider passes, whereas Play
        // services checks the settings each request's accuracy needs.
        if (!request.requests.isEmpty() && FusedLocationProviderClient.provider(manager) == null) {
            PendingIntent settings = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(
                    new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)));
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
