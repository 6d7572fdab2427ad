/*
 * Client-side proxy that forwards location changes across the binder.
 */
package location;

import android.location.Location;
import android.os.IBinder;

import internal.BaseBinderProxy;

public final class LocationListenerProxy extends BaseBinderProxy implements LocationListener {
    LocationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationListener");
    }

    @Override
    public void onLocationChanged(Location location) {
        // Sent as one-way transaction 1, the only code LocationListenerStub accepts.
        transactOneway(1, location);
    }
}
