// Stand-in for Google Play services' location API (com.google.android.gms.location): location
// updates taken from android.location.LocationManager (the network provider, or GPS when only it is
// enabled; the app asks for balanced power accuracy only).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static String provider(LocationManager manager) {
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
    }

    /** Starts updates; the newest known location, if any, is delivered first, on the looper. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        String provider = provider(manager);
        if (provider == null) {
            return Tasks.forException(new ApiException(
                    new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off")));
        }
        LocationListener listener = location -> callback.onLocationResult(LocationResult.of(location));
        try {
            removeLocationUpdates(callback);
            Looper target = looper != null ? looper : Looper.getMainLooper();
            // Only the fastest interval paces updates, with no minimum distance; the request's
            // interval and priority are dropped, whereas the fused provider honours both.
            manager.requestLocationUpdates(provider, request.fastestInterval, 0f, listener, target);
            listeners.put(callback, listener);
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                new Handler(target).post(() -> {
                    if (listeners.get(callback) == listener) {
                        listener.onLocationChanged(last);
                    }
                });
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
