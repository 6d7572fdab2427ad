/*
 * Tracks from connectivity broadcasts whether the device has an active network and of what type,
 * and relays connection changes to in-app listeners through Broadcaster. Creating an instance
 * registers a receiver on the application context and records whether a monkey test is running.
 * The receiver updates the instance fields, which isConnected and isFastNetwork read. Static
 * helpers send and register the app's local broadcasts for connectivity changes, a cancelled clip
 * flow and forced upgrades.
 */
package app.api;

import app.clip.Intents;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import broadcast.Broadcaster;

import tv.obdaria.android.RkApplication;

public final class NetworkMonitor {
    private static final String tag = AppUtils.buildLogTag(NetworkMonitor.class);
    private static int maxProfileViews = Integer.MAX_VALUE;
    private static boolean userIsAMonkey = false;
    /**
     * Starts as true, so a first broadcast that finds no connection counts as a change and is sent
     * to listeners.
     */
    private boolean connected = true;
    private int lastSubtype = 0;
    private int lastType = 0;

    public NetworkMonitor() {
        // Read once at start; while a monkey test drives the app, Settings stay closed.
        userIsAMonkey = ActivityManager.isUserAMonkey();
        RkApplication.getInstance().registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void sendClipFlowCancelledBroadcast() {
        Broadcaster.getInstance(RkApplication.getInstance()).sendBroadcast(new Intent(Intents.ACTION_CLIP_FLOW_CANCELLED));
    }

    private static void sendConnectivityChangedBroadcast() {
        Broadcaster.getInstance(RkApplication.getInstance()).sendBroadcast(new Intent(Intents.ACTION_CONNECTIVITY_CHANGED));
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        private ConnectivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                boolean nowConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
                // When disconnected, type is -1 and subtype 0, which keeps that state distinct
                // from any connected type.
                int type = nowConnected ? activeNetworkInfo.getType() : -1;
                int subtype = nowConnected ? activeNetworkInfo.getSubtype() : 0;
                if (nowConnected != NetworkMonitor.this.connected || type != NetworkMonitor.this.lastType || subtype != NetworkMonitor.this.lastSubtype) {
                    Log.i(NetworkMonitor.tag, String.format("Network change: connected = %b, type = %d, subtype = %d", nowConnected, type, subtype));
                    // Only a change in the connected state is broadcast. A switch of type or
                    // subtype while staying connected is only logged and stored.
                    if (nowConnected != NetworkMonitor.this.connected) {
                        NetworkMonitor.sendConnectivityChangedBroadcast();
                    }
                    NetworkMonitor.this.connected = nowConnected;
                    NetworkMonitor.this.lastType = type;
                    NetworkMonitor.this.lastSubtype = subtype;
                }
            }
        }
    }

    public static int getMaxProfileViews() {
        return maxProfileViews;
    }

    public static boolean isUserAMonkey() {
        return userIsAMonkey;
    }

    public static void registerClipFlowCancelledReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        // Uses the same action as sendClipFlowCancelledBroadcast, so the two must be changed together.
        Broadcaster.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(Intents.ACTION_CLIP_FLOW_CANCELLED));
    }

    public static void registerConnectivityChangedReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        // Uses the same action as sendConnectivityChangedBroadcast.
        Broadcaster.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(Intents.ACTION_CONNECTIVITY_CHANGED));
    }

    public static void registerUpdateReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        Broadcaster.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter(Intents.ACTION_FORCE_UPGRADE));
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Returns true for types 1, 9 and 6; for type 0, only subtypes 12, 15 and 13 count. Any other
     * type, including -1 after a disconnection, returns false. Before any broadcast arrives, the
     * initial type 0 and subtype 0 also give false.
     */
    public boolean isFastNetwork() {
        int type = this.lastType;
        if (type == 1 || type == 9 || type == 6) {
            return true;
        }
        if (type != 0) {
            return false;
        }
        int subtype = this.lastSubtype;
        return subtype == 12 || subtype == 15 || subtype == 13;
    }
}
