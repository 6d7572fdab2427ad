/*
 * Receiving side of the location listener binder interface. asInterface returns the in-process
 * implementation or a LocationListenerProxy, and handleTransaction turns transaction 1 into an
 * onLocationChanged call.
 */
package location;

import android.location.Location;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import internal.BaseBinderStub;
import internal.ParcelHelper;

public abstract class LocationListenerStub extends BaseBinderStub implements LocationListener {

    public static LocationListener asInterface(IBinder iBinder) {
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationListener");
        if (iInterfaceQueryLocalInterface instanceof LocationListener) {
            return (LocationListener) iInterfaceQueryLocalInterface;
        }
        return new LocationListenerProxy(iBinder);
    }

    @Override
    protected final boolean handleTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        // Any other code returns false, which reports the transaction as unhandled.
        if (i != 1) return false;
        onLocationChanged((Location) ParcelHelper.readParcelable(parcel, Location.CREATOR));
        return true;
    }

    protected LocationListenerStub() {
        super("com.google.android.gms.location.ILocationListener");
    }
}
