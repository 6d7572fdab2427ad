/*
 * Base for remote calls that can be switched off. Each starts active; after deactivate, subclasses
 * see isActive return false and can skip their work.
 */
package location;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import internal.LocationClientImpl;

abstract class ConditionalOperation implements RemoteCall<LocationClientImpl, TaskCompletionSource<Boolean>> {

    private boolean active = true;

    protected ConditionalOperation() {
    }

    protected final boolean isActive() {
        return active;
    }

    final void deactivate(boolean isEnabled) {
        active = false;
    }
}
