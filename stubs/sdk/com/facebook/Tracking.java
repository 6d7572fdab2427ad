// Stand-in for the Facebook sign-in service (com.facebook.*). Not a class of the real SDK: the
// trackers between startTracking and stopTracking, told of a change on the main thread.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

final class Tracking<T> {
    private final List<T> tracking = new ArrayList<>();

    synchronized void start(T tracker) {
        if (!tracking.contains(tracker)) {
            tracking.add(tracker);
        }
    }

    synchronized void stop(T tracker) {
        tracking.remove(tracker);
    }

    private synchronized boolean isTracking(T tracker) {
        return tracking.contains(tracker);
    }

    /** Posts the change to each tracker; one that stopped tracking before it runs is not told. */
    void notifyChanged(Consumer<T> change) {
        List<T> trackers;
        synchronized (this) {
            trackers = new ArrayList<>(tracking);
        }
        for (T tracker : trackers) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (isTracking(tracker)) {
                    change.accept(tracker);
                }
            });
        }
    }
}
