/*
 * Hosts an EditClipFragment from the layout and, on first creation only, loads it with the
 * schedule, start index, count and key from the launching intent. The "next" text opens
 * SelectCoverActivity with the fragment's current segment and clip bounds. Closing always returns
 * RESULT_OK carrying the fragment's clip index. Cancelling goes through a broadcast: the cancel
 * menu item sends the clip-flow-cancelled broadcast, and the receiver registered in onCreate
 * answers it by calling finish(). onDestroy unregisters that receiver through Broadcaster.
 */
package tv.obdaria.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.api.NetworkMonitor;

import app.clip.Intents;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Schedule;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.EditClipFragment;

/**
 * Lets the user edit a clip.
 */
public final class EditClipActivity extends BaseActivity {
    /**
     * Non-null only between registration in onCreate and onDestroy; the null check in onCreate
     * keeps this instance from registering a second receiver.
     */
    private BroadcastReceiver finishReceiver;
    private EditClipFragment editClipFragment;
    private Schedule clip;

    /**
     * Each Pair is sent as two long extras, first as the start and second as the end, so the next
     * screen gets the range currently chosen in the fragment and not the one from the launch
     * intent.
     */
    private void openSelectCover(View view) {
        Pair<Long, Long> segmentBounds = editClipFragment.getSegmentBounds();
        Pair<Long, Long> clipBounds = editClipFragment.getClipBounds();
        startActivity(new Intent(this, SelectCoverActivity.class)
                .putExtra(Intents.EXTRA_SCHEDULE, clip)
                .putExtra(Intents.EXTRA_SEGMENT_START, segmentBounds.first)
                .putExtra(Intents.EXTRA_SEGMENT_END, segmentBounds.second)
                .putExtra(Intents.EXTRA_CLIP_START, clipBounds.first)
                .putExtra(Intents.EXTRA_CLIP_END, clipBounds.second));
        // The incoming screen animates in while this one stays put; finish() plays the matching
        // out animation.
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
    }

    @Override
    public void finish() {
        // The result must be set before super.finish(). It is RESULT_OK on every path, including a
        // cancel broadcast, with whatever clip index the fragment holds at that moment.
        setResult(RESULT_OK, new Intent()
                .putExtra(Intents.EXTRA_INDEX, editClipFragment.getClipIndex()));
        super.finish();
        // Runs after super.finish() so this exit animation takes the place of the default
        // transition.
        overridePendingTransition(0, R.anim.anim_activity_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_clip);
        editClipFragment = (EditClipFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_edit_clip);

        Intent intent = getIntent();
        clip = intent.getParcelableExtra(Intents.EXTRA_SCHEDULE);
        // Missing extras fall back to 0 for both index and count; clip and segmentId are null if
        // their extras are absent.
        int defaultIndex = intent.getIntExtra(Intents.EXTRA_INDEX, 0);
        int clipLength = intent.getIntExtra(Intents.EXTRA_COUNT, 0);
        String segmentId = intent.getStringExtra(Intents.EXTRA_KEY);
        // Only a fresh start loads the segment. After recreation the fragment manager restores the
        // fragment, and loading again would replace that state with the intent's initial values.
        if (savedInstanceState == null) {
            editClipFragment.loadSegment(clip, defaultIndex, clipLength, segmentId);
        }
        ((TextView) findViewById(R.id.text_next)).setOnClickListener(this::openSelectCover);

        if (finishReceiver == null) {
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any clip-flow-cancelled broadcast received while the activity is alive closes it, with
                    // the result that finish() sets.
                    finish();
                }
            };
            // Registered once per instance; from here on, any clip-flow-cancelled broadcast closes
            // this screen.
            NetworkMonitor.registerClipFlowCancelledReceiver(this, finishReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_action_bar_edit_clip, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared after unregistering, so a later call does not try to unregister the
        // same receiver again.
        if (finishReceiver != null) {
            Broadcaster.getInstance(this).unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_cancel) {
            // Cancel does not call finish() directly. It sends the broadcast, and this activity
            // closes when its own receiver gets it.
            NetworkMonitor.sendClipFlowCancelledBroadcast();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
