/*
 * Factory the client-telemetry Api uses when a connection is needed. Each time, it returns a
 * TelemetryServiceClient that carries the caller's context, looper, settings, options and
 * callbacks.
 */
package app.telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions> {
    /**
     * TelemetryClient creates an instance in its static initializer and passes it to its Api.
     */
    TelemetryClientBuilder() {
    }

    /**
     * Creates one service client per connection; the options object is cast to TelemetryLoggingOptions to match
     * this builder's type parameter.
     */
    @Override
    public final TelemetryServiceClient buildClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
        return new TelemetryServiceClient(context, looper, clientSettings, (TelemetryLoggingOptions) options, connectionCallbacks, failedListener);
    }
}
