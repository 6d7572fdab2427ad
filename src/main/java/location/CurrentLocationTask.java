package location;

import internal.LocationClientImpl;

import tasks.TaskSource;

/**
 * Removes a registered listener, but only while the operation is still active.
 */
final class CurrentLocationTask extends ConditionalOperation {

    final LocationClient client;
    final com.google.android.gms.common.api.internal.i_2 listenerHolder;

    CurrentLocationTask(LocationClient client, com.google.android.gms.common.api.internal.i_2 listenerKey) {
        this.client = client;
        this.listenerHolder = listenerKey;
    }

    @Override
    public final void a(Object service, Object task) {
        LocationClientImpl mapLocationService = (LocationClientImpl) service;
        TaskSource taskCompletionSource = (TaskSource) task;

        // Once deactivated, for example by TaskFinisher, this does nothing and leaves the task
        // uncompleted.
        if (isActive()) {
            LocationClient locationAPIClient = client;
            BooleanResultCallback callback = new BooleanResultCallback(locationAPIClient, taskCompletionSource);
            try {
                com.google.android.gms.common.api.internal.i_2.a_2 listenerKey = listenerHolder.b();
                // With no key, no removal call is made and this method does not complete the task.
                if (listenerKey != null) {
                    mapLocationService.removeListener(listenerKey, callback);
                }
            } catch (RuntimeException e) {
                taskCompletionSource.setException(e);
            }
        }
    }
}
