/*
 * Receiving side of the device orientation listener binder interface. asInterface returns the
 * in-process implementation when the binder has one, and otherwise wraps the binder in
 * DeviceOrientationListenerProxy.
 */
package location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import internal.BaseBinderStub;

public class DeviceOrientationListenerStub extends BaseBinderStub implements DeviceOrientationListener {

    public static DeviceOrientationListener asInterface(IBinder iBinder) {
        // For a remote binder this returns null, which fails the instanceof test and leads to the
        // proxy.
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.IDeviceOrientationListener");
        if (iInterfaceQueryLocalInterface instanceof DeviceOrientationListener) {
            return (DeviceOrientationListener) iInterfaceQueryLocalInterface;
        }
        return new DeviceOrientationListenerProxy(iBinder);
    }

    @Override
    protected final boolean handleTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        throw null;
    }

    protected DeviceOrientationListenerStub() {
        super("com.google.android.gms.location.IDeviceOrientationListener");
    }
}
