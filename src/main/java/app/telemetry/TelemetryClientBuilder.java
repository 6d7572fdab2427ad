package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.l_2;

final class TelemetryClientBuilder extends d4.a_2.a_3<TelemetryServiceClient, e4.l_2> {
    TelemetryClientBuilder() {
    }

    /**
     * Creates one service client per connection; the options object is cast to e4.l_2 to match
     * this builder's type parameter.
     */
    @Override
    public final d4.a_2.f_2 a(Context context, Looper looper, com.google.android.gms.common.internal.c_2 clientSettings, Object options, com.google.android.gms.common.api.internal.e_2 connectionCallbacks, l_2 failedListener) {
        return new TelemetryServiceClient(context, looper, clientSettings, (e4.l_2) options, connectionCallbacks, failedListener);
    }
}
