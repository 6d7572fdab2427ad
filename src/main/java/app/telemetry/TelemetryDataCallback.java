/*
 * Remote step behind TelemetryClient.log. It holds one TelemetryData and, once the service is
 * connected, sends it through ITelemetryService, then completes the pending task with null.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryDataCallback implements RemoteCall {
    public final TelemetryData telemetryData;

    public TelemetryDataCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    /**
     * The task is completed only after logTelemetryData returns; a RemoteException from that call
     * propagates and setResult is not reached.
     */
    @Override
    public final void accept(Object client, Object completionSource) throws RemoteException {
        TelemetryData data = this.telemetryData;
        int flags = TelemetryClient.NO_FLAGS;
        ((ITelemetryService) ((TelemetryServiceClient) client).getService()).logTelemetryData(data);
        ((TaskCompletionSource) completionSource).setResult(null);
    }
}
