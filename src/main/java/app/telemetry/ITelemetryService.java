/*
 * A binder proxy written by hand. logTelemetryData writes the interface token, a presence marker
 * and the data into a pooled parcel, then sends it without waiting for a reply.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Binder proxy of the client telemetry service: one one-way call that carries TelemetryData.
 */
public class ITelemetryService implements IInterface {
    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    private final IBinder remote;

    public ITelemetryService(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void logTelemetryData(TelemetryData data) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(DESCRIPTOR);
            // The 1 marks a non-null parcelable, the layout the receiving side reads before the
            // object's fields.
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
            // FLAG_ONEWAY returns at once and needs no reply parcel, hence null.
            remote.transact(1, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycled in finally so the pooled parcel goes back even when transact throws.
            parcel.recycle();
        }
    }
}
