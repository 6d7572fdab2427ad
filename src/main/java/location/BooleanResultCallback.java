package location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;

import internal.ProviderResult;
import internal.ResultCallbackStub;

import com.google.android.gms.tasks.TaskCompletionSource;

final class BooleanResultCallback extends ResultCallbackStub {
    final TaskCompletionSource completionSource;

    BooleanResultCallback(LocationClient locationAPIClient, TaskCompletionSource task) {
        this.completionSource = task;
    }

    @Override
    public final void onResult(ProviderResult response) {
        Status status = response.getStatus();
        // A missing status fails the task with INTERNAL_ERROR rather than reporting success.
        if (status == null) {
            completionSource.setException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, "Got null status from location service")));
            return;
        }

        // Only SUCCESS completes the task with TRUE; any other value fails it with an exception built
        // from the status.
        if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            completionSource.setResult(Boolean.TRUE);
        } else {
            completionSource.setException(ApiExceptionUtil.fromStatus(status));
        }
    }

    @Override
    public final void onCompleted() {
    }
}
