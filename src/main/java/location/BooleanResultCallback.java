package location;

import com.google.android.gms.common.api.Status;

import api.StatusException;

import errors.StatusErrors;

import internal.ProviderResult;
import internal.ResultCallbackStub;

import tasks.TaskSource;

final class BooleanResultCallback extends ResultCallbackStub {
    final TaskSource completionSource;

    BooleanResultCallback(LocationClient locationAPIClient, TaskSource task) {
        this.completionSource = task;
    }

    @Override
    public final void onResult(ProviderResult response) {
        Status status = response.getStatus();
        // A missing status fails the task with status code 8 rather than reporting success.
        if (status == null) {
            completionSource.setException(new StatusException(new Status(8, "Got null status from location service")));
            return;
        }

        // Only 0 completes the task with TRUE; any other value fails it with an exception built
        // from the status.
        if (status.e() == 0) {
            completionSource.setResult(Boolean.TRUE);
        } else {
            completionSource.setException(StatusErrors.fromStatus(status));
        }
    }

    @Override
    public final void onCompleted() {
    }
}
