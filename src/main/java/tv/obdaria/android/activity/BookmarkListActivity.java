/*
 * Shows the bookmark list and closes itself when a broadcast reaches a receiver registered through
 * NetworkMonitor.registerClipFlowCancelledReceiver. The receiver lives from onCreate to onDestroy,
 * where it is unregistered through Broadcaster and cleared.
 */
package tv.obdaria.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.api.NetworkMonitor;

import broadcast.Broadcaster;

import host.BaseActivity;

import tv.obdaria.android.R;

public final class BookmarkListActivity extends BaseActivity {

    /**
     * Receiver that finishes this activity when a broadcast arrives.
     */
    private BroadcastReceiver finishReceiver;

    @Override
    public void finish() {
        super.finish();

        // Applied after super.finish on every finish, including the one the receiver triggers, so
        // every close uses the same exit animation.
        this.overridePendingTransition(0, R.anim.anim_activity_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  set our layout as the views
        this.setContentView(R.layout.activity_bookmark_list);

        // Registers at most one receiver per instance; onDestroy sets the field back to null after
        // unregistering.
        if (this.finishReceiver == null) {
            this.finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Calls this activity's own finish override, so the exit animation applies.
                    finish();
                }
            };

            NetworkMonitor.registerClipFlowCancelledReceiver(this, this.finishReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Remove the finish receiver
        if (this.finishReceiver != null) {
            Broadcaster.getInstance(this)
                       .unregisterReceiver(this.finishReceiver);
            this.finishReceiver = null;
        }
    }
}
