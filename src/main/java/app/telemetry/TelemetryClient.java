/*
 * Exposes the Play services client-telemetry API as a GoogleApi. The static block ties a client
 * key and TelemetryClientBuilder into one Api. Each log call sends a TaskApiCall that runs
 * TelemetryDataCallback against a connected TelemetryServiceClient. The returned Task completes
 * once that callback has handed the data to the service.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.internal.base.zaf;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    private static final Api<TelemetryLoggingOptions> API;
    private static final Api.AbstractClientBuilder<TelemetryServiceClient, TelemetryLoggingOptions> CLIENT_BUILDER;
    private static final Api.ClientKey<TelemetryServiceClient> CLIENT_KEY;
    public static final int NO_FLAGS = 0;

    static {
        // The key and builder must exist before the Api that takes both; the key identifies
        // clients made by this builder.
        Api.ClientKey<TelemetryServiceClient> clientKey = new Api.ClientKey<>();
        CLIENT_KEY = clientKey;
        TelemetryClientBuilder clientBuilder = new TelemetryClientBuilder();
        CLIENT_BUILDER = clientBuilder;
        API = new Api<>("ClientTelemetry.API", clientBuilder, clientKey);
    }

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    /**
     * Wraps data in a TelemetryDataCallback and submits it through doBestEffortWrite; the returned task is
     * completed with null by that callback.
     */
    @Override
    public final Task<Void> log(TelemetryData data) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        // The call declares the features in zaf.zaa and does not ask for missing ones to be
        // resolved automatically.
        builder.setFeatures(zaf.zaa);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryDataCallback(data));
        // Submitted through the GoogleApi base as a best-effort write.
        return doBestEffortWrite(builder.build());
    }
}
