/*
 * Packs a nullable Parcelable behind the interface token and sends it one-way to the remote
 * binder. The matching BaseBinderStub checks the token, and ParcelHelper reads the flag and the
 * object back.
 */
package internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Client side of a binder interface: holds the remote binder and its interface descriptor, and
 * sends one-way calls that carry one Parcelable as the stubs read it (an int flag, then the object).
 */
public class BaseBinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseBinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * code must be one that the stub handles. Nothing comes back, so any result has to arrive
     * through a separate call.
     */
    protected final void transactOneway(int code, Parcelable value) {
        Parcel data = Parcel.obtain();
        try {
            // Written first because the stub's enforceInterface reads the token before anything
            // else.
            data.writeInterfaceToken(descriptor);
            if (value == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                value.writeToParcel(data, 0);
            }
            // One-way calls return without a reply, hence the null reply parcel.
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // A failed remote call reaches callers as an unchecked exception.
            throw e.rethrowAsRuntimeException();
        } finally {
            // Recycled even on failure, because the parcel came from the shared pool.
            data.recycle();
        }
    }
}
