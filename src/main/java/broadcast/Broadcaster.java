/*
 * A thin wrapper that forwards send, register and unregister to LocalBroadcastManager. getInstance
 * makes a new wrapper each time, but every wrapper wraps the one process-wide manager. A receiver
 * registered through any wrapper therefore hears broadcasts sent through any other.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tv.obdaria.android.RkApplication;

/**
 * In-process broadcasts. Wraps the one LocalBroadcastManager of the application, so receivers
 * registered here or straight through LocalBroadcastManager are the same registrations.
 */
public final class Broadcaster {
    private final LocalBroadcastManager manager;

    private Broadcaster(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static Broadcaster getInstance(Context context) {
        // Any context works; the manager is the same one for the whole process.
        return new Broadcaster(LocalBroadcastManager.getInstance(context));
    }

    /**
     * Sends on the application's manager, for callers that hold no context.
     */
    public static void send(Intent intent) {
        getInstance(RkApplication.getInstance()).sendBroadcast(intent);
    }

    public boolean sendBroadcast(Intent intent) {
        // True when at least one registered receiver matched the intent.
        return manager.sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
