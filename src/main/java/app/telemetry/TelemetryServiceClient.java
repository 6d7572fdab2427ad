/*
 * Binds to the Play services client-telemetry service and gives TelemetryClient calls an
 * ITelemetryService to talk to. The GmsClient base connects with the start action and descriptor
 * given here. It then turns the bound binder into an interface through createServiceInterface and
 * sends the options' extras with the service request. TelemetryDataCallback later fetches that
 * interface through getService().
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;

public final class TelemetryServiceClient extends GmsClient<IInterface> {
    /**
     * Options handed over by TelemetryClientBuilder; they are read only to build the
     * service-request extras.
     */
    private final TelemetryLoggingOptions settings;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options,
            ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, failedListener);
        this.settings = options;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        if (binder == null) {
            // Without a binder the base class receives no interface.
            return null;
        }
        // This descriptor must stay identical to the one returned by getServiceDescriptor(). A local
        // ITelemetryService is used directly; any other binder is wrapped in a new proxy.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return localInterface instanceof ITelemetryService ? (ITelemetryService) localInterface : new ITelemetryService(binder);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The request extras come from the options given at construction.
        return this.settings.zaa();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }
}
