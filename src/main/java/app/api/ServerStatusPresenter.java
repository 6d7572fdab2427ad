/*
 * Each checkServerStatus call queues one StatusRequest on the session store. The reply arrives in
 * onStatus and a failure in onStatusError, which only logs, so the screen stays usable when the
 * server cannot be reached. onStatus compares the installed versionName with the server's minimum
 * and acts only when the app is older.
 */
package app.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import api.request.StatusRequest;

import app.clip.Intents;
import app.clip.Services;

import broadcast.Broadcaster;

import com.android.volley.VolleyError;

import model.ServerStatus;

import tv.obdaria.android.R;

/**
 * Checks the server status each time its screen starts. When this app's version is older than the
 * server's android_min_version, it fires Intents.ACTION_FORCE_UPGRADE (NetworkMonitor's update
 * receivers hear it) and tells the user to update, which opens the store and closes the screen.
 */
public final class ServerStatusPresenter {
    private static final String TAG = AppUtils.buildLogTag(ServerStatusPresenter.class);

    private final Activity activity;

    public ServerStatusPresenter(Activity activity) {
        this.activity = activity;
    }

    public void checkServerStatus() {
        Services.getSessionStore().add(new StatusRequest(this::onStatus, this::onStatusError));
    }

    private void onStatus(ServerStatus status) {
        // A null or empty minimum counts as all zeros, so it never forces an upgrade.
        if (compareVersions(AppUtils.getAppVersionName(), status.androidMinVersion) >= 0) {
            return;
        }
        Log.w(TAG, "App version below " + status.androidMinVersion);
        // The broadcast goes out even when no dialog can be shown.
        Broadcaster.send(new Intent(Intents.ACTION_FORCE_UPGRADE));
        // A dialog on a finishing or destroyed activity has no usable window, so it is shown only
        // while the activity is alive.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Not cancelable, leaving OK as the only way to dismiss it.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.alert_force_upgrade)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        AppUtils.openPlayStore();
                        activity.finish();
                    })
                    .show();
        }
    }

    private void onStatusError(VolleyError error) {
        Log.w(TAG, "Status check failed", error);
    }

    /**
     * Compares dotted versions number by number ("1.10" is newer than "1.9"); characters other
     * than digits and dots are ignored, and a missing part counts as 0.
     */
    private static int compareVersions(String version, String minimum) {
        String[] a = version == null ? new String[0] : version.replaceAll("[^0-9.]", "").split("\\.");
        String[] b = minimum == null ? new String[0] : minimum.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Example: "1.10" against "1.9" compares 1 with 1, then 10 with 9, and returns 1.
            // "1.2" against "1.2.0" reads the missing third part as 0 and returns 0.
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
