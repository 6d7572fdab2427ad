/*
 * Binds to the location service through GmsClient under service id 23, naming it by a descriptor
 * and a start action. removeListener answers locally and does not call the service.
 */
package internal;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * The connection to the location service (service id 23).
 */
public final class LocationClientImpl extends GmsClient<IInterface> {
    public LocationClientImpl(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener failedListener, String tag, ClientSettings settings) {
        // GmsClient delivers connection and failure events to the two callbacks on this looper.
        super(context, looper, 23, settings, connectionCallbacks, failedListener);
    }

    /**
     * No listener is registered with the service through this client, so after a removal none is
     * left under the key: the callback gets success, then completion.
     */
    public void removeListener(ListenerHolder.ListenerKey<?> key, ResultCallbackStub callback) {
        // The result comes before completion, in the order ResultCallbackStub expects. The key is
        // not consulted.
        callback.onResult(new ProviderResult(Status.RESULT_SUCCESS));
        callback.onCompleted();
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        // queryLocalInterface returns only an object attached under this descriptor in the same
        // process. A null binder, or a binder without that interface, gives null.
        return binder == null ? null : binder.queryLocalInterface(getServiceDescriptor());
    }

    @Override
    protected String getServiceDescriptor() {
        // Must match the descriptor that the service side attaches, or createServiceInterface
        // finds nothing.
        return "com.google.android.gms.location.internal.IGoogleLocationManagerService";
    }

    @Override
    protected String getStartServiceAction() {
        // GmsClient uses this intent action to find and bind the service.
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }
}
