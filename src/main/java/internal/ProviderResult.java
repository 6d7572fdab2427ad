/*
 * Wraps the Status that the location service answered with; ResultCallbackStub.onResult receives
 * it, and getStatus reads it.
 */
package internal;

import com.google.android.gms.common.api.Status;

/**
 * The answer of the location service to a call: its status.
 */
public final class ProviderResult {
    private final Status status;

    public ProviderResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
