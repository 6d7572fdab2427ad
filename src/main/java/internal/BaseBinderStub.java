/*
 * Receives binder calls and lets the framework answer its own transaction codes. For all other
 * calls it checks the interface token and passes the call to the subclass's handleTransaction.
 */
package internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Service side of a binder interface: checks the caller's interface token (when a descriptor is
 * given) and hands each call to handleTransaction.
 */
public abstract class BaseBinderStub extends Binder implements IInterface {
    private final String descriptor;

    protected BaseBinderStub(String descriptor) {
        this.descriptor = descriptor;
        if (descriptor != null) {
            // Attaching lets queryLocalInterface return this object to callers in the same
            // process.
            attachInterface(this, descriptor);
        }
    }

    /**
     * Returns whether the code was handled. reply may be null for one-way calls.
     */
    protected abstract boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException;

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION belong to the framework, such as interface and dump
        // queries, and Binder answers them itself.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        if (descriptor != null) {
            // Throws SecurityException when the caller wrote a different token, so the subclass
            // never sees a mismatched call.
            data.enforceInterface(descriptor);
        }
        return handleTransaction(code, data, reply, flags);
    }
}
