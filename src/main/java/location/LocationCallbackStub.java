/*
 * Receiving side of the location callback binder interface. Subclasses implement the two
 * callbacks, and asInterface returns an in-process implementation or a LocationCallbackProxy.
 */
package location;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import internal.BaseBinderStub;
import internal.ParcelHelper;

public abstract class LocationCallbackStub extends BaseBinderStub implements LocationCallback {
    public LocationCallbackStub() {
        super("com.google.android.gms.location.ILocationCallback");
    }

    public static LocationCallback asInterface(IBinder iBinder) {
        IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.location.ILocationCallback");
        if (iInterfaceQueryLocalInterface instanceof LocationCallback) {
            return (LocationCallback) iInterfaceQueryLocalInterface;
        }
        return new LocationCallbackProxy(iBinder);
    }

    @Override
    protected final boolean handleTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        // Code 1 is read as a LocationResult and code 2 as a LocationAvailability, the same codes
        // LocationCallbackProxy sends. Any other code returns false, which reports the transaction
        // as unhandled.
        if (i == 1) {
            onLocationResult((LocationResult) ParcelHelper.readParcelable(parcel, LocationResult.CREATOR));
        } else {
            if (i != 2) return false;
            onLocationAvailability((LocationAvailability) ParcelHelper.readParcelable(parcel, LocationAvailability.CREATOR));
        }
        return true;
    }
}
