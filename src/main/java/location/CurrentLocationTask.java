/*
 * Remote call that removes the listener registered under the holder's key from the location
 * service while the operation is still active. The outcome reaches the Boolean task through
 * BooleanResultCallback.
 */
package location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.tasks.TaskCompletionSource;

import internal.LocationClientImpl;

final class CurrentLocationTask extends ConditionalOperation {

    final LocationClient client;
    final ListenerHolder listenerHolder;

    CurrentLocationTask(LocationClient client, ListenerHolder listenerKey) {
        this.client = client;
        this.listenerHolder = listenerKey;
    }

    @Override
    public final void accept(LocationClientImpl service, TaskCompletionSource<Boolean> task) {
        // Does nothing once deactivate has been called, so the task is not touched again.
        if (isActive()) {
            BooleanResultCallback callback = new BooleanResultCallback(client, task);
            try {
                ListenerHolder.ListenerKey listenerKey = listenerHolder.getListenerKey();
                // With a null key no removal is requested, and this method leaves the task
                // uncompleted.
                if (listenerKey != null) {
                    service.removeListener(listenerKey, callback);
                }
            } catch (RuntimeException e) {
                // A runtime failure during removal fails the task with that exception instead of
                // propagating to the caller.
                task.setException(e);
            }
        }
    }
}
