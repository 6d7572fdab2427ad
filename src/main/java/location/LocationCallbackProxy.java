package location;

import android.os.IBinder;

import internal.BaseBinderProxy;

/**
 * Proxy for a remote binder, using the ILocationCallback descriptor.
 */
public final class LocationCallbackProxy extends BaseBinderProxy implements LocationCallback {
    LocationCallbackProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.ILocationCallback");
    }
}
