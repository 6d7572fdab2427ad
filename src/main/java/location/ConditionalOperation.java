package location;

import internal.LocationClientImpl;

import tasks.TaskSource;

abstract class ConditionalOperation implements com.google.android.gms.common.api.internal.o_2<LocationClientImpl, TaskSource<Boolean>> {

    /**
     * Starts true and deactivate only ever sets it false; nothing here sets it back.
     */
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
