/*
 * Completes a Void task from a provider's result status. A successful status sets a null result;
 * any other status fails the task with an ApiException built from that status.
 */
package location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import internal.ProviderResult;
import internal.ResultCallbackStub;

class VoidResultCallback extends ResultCallbackStub {
    private final TaskCompletionSource<Void> completionSource;

    public VoidResultCallback(TaskCompletionSource<Void> completionSource) {
        this.completionSource = completionSource;
    }

    @Override
    public final void onResult(ProviderResult response) {
        Status status = response.getStatus();
        TaskUtil.setResultOrApiException(status, completionSource);
    }
}
