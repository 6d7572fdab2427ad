/*
 * Sends location callback events across the binder as one-way transactions, so the sender does not
 * wait for the receiver.
 */
package location;

import android.os.IBinder;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import internal.BaseBinderProxy;

public final class LocationCallbackProxy extends BaseBinderProxy implements LocationCallback {
    LocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationCallback");
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // Code 1 carries a result and code 2 carries availability, matching what
        // LocationCallbackStub dispatches on.
        transactOneway(1, result);
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        transactOneway(2, availability);
    }
}
