package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import e4.l_2;

public final class TelemetryServiceClient extends com.google.android.gms.common.internal.e_2 {
    private final l_2 settings;

    public TelemetryServiceClient(Context context, Looper looper, com.google.android.gms.common.internal.c_2 clientSettings, l_2 options,
            com.google.android.gms.common.api.internal.e_2 connectionCallbacks, com.google.android.gms.common.api.internal.l_2 failedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, failedListener);
        this.settings = options;
    }

    @Override
    protected final IInterface q(IBinder binder) {
        // A null binder yields no interface rather than a proxy.
        if (binder == null) {
            return null;
        }
        // This descriptor must stay identical to the one returned by C(). A local
        // ITelemetryService is used directly; any other binder is wrapped in a new proxy.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        return localInterface instanceof ITelemetryService ? (ITelemetryService) localInterface : new ITelemetryService(binder);
    }

    @Override
    public final c4.c_2[] t() {
        return o4.d_2.b;
    }

    /**
     * Throws if the client was built with null options.
     */
    @Override
    protected final Bundle y() {
        return this.settings.d();
    }

    @Override
    protected final String C() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String D() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final int g() {
        return 203400000;
    }

    @Override
    protected final boolean G() {
        return true;
    }
}
