package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.q_2;
import com.google.android.gms.common.internal.i_2;

import e4.k_2;
import e4.l_2;

import w4.h_2;

public final class TelemetryClient extends d4.e_2<l_2> implements k_2 {
    private static final d4.a_2<l_2> API;
    private static final d4.a_2.a_3<TelemetryServiceClient, l_2> CLIENT_BUILDER;
    private static final d4.a_2.g_2<TelemetryServiceClient> CLIENT_KEY;
    public static final int NO_FLAGS = 0;

    static {
        // The key and the builder must exist before the API descriptor is built, because its
        // constructor takes both.
        d4.a_2.g_2<TelemetryServiceClient> clientKey = new d4.a_2.g_2<>();
        CLIENT_KEY = clientKey;
        TelemetryClientBuilder clientBuilder = new TelemetryClientBuilder();
        CLIENT_BUILDER = clientBuilder;
        API = new d4.a_2<>("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, l_2 options) {
        super(context, API, options, d4.e_2.a_2.c);
    }

    /**
     * Wraps data in a TelemetryDataCallback and submits it through c; the returned task is
     * completed with null by that callback.
     */
    @Override
    public final h_2<Void> a(i_2 data) {
        q_2.a_2 builder = q_2.a();
        builder.d(o4.d_2.a);
        builder.c(false);
        builder.b(new TelemetryDataCallback(data));
        return c(builder.a());
    }
}
