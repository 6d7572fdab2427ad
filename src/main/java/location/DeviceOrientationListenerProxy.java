/*
 * Client-side binder proxy for the device orientation listener, bound to that interface
 * descriptor.
 */
package location;

import android.os.IBinder;

import internal.BaseBinderProxy;

public final class DeviceOrientationListenerProxy extends BaseBinderProxy implements DeviceOrientationListener {
    DeviceOrientationListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.location.IDeviceOrientationListener");
    }
}
