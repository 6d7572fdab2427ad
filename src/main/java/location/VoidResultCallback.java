package location;

import com.google.android.gms.common.api.Status;

import internal.ProviderResult;
import internal.ResultCallbackStub;

import tasks.TaskSource;

class VoidResultCallback extends ResultCallbackStub {
    private final TaskSource<Void> completionSource;

    public VoidResultCallback(TaskSource<Void> completionSource) {
        this.completionSource = completionSource;
    }

    @Override
    public final void onResult(ProviderResult response) {
        Status status = response.getStatus();
        // The status goes on unchecked, null included; unlike BooleanResultCallback there is no
        // null check here.
        com.google.android.gms.common.api.internal.r_2.b(status, completionSource);
    }
}
