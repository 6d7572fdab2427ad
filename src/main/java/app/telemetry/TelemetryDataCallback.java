package app.telemetry;

import com.google.android.gms.common.api.internal.o_2;
import com.google.android.gms.common.internal.i_2;

public final class TelemetryDataCallback implements o_2 {
    public final i_2 telemetryData;

    public TelemetryDataCallback(i_2 telemetryData) {
        this.telemetryData = telemetryData;
    }

    /**
     * Sends the stored telemetry data through the bound service interface, then completes the task
     * with a null result.
     */
    @Override
    public final void a(Object client, Object completionSource) {
        i_2 data = this.telemetryData;
        int flags = TelemetryClient.NO_FLAGS;
        ((ITelemetryService) ((TelemetryServiceClient) client).B()).logTelemetryData(data);
        ((w4.i_2) completionSource).c(null);
    }
}
