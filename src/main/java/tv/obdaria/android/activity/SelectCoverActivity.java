/*
 * Shows a coverflow of frames for the clip range passed in the intent so the user can pick a
 * cover. The Next button starts ShareClipActivity. It forwards the same schedule plus segment and
 * clip bounds, together with the thumbnail time currently chosen in the coverflow. The screen
 * registers a receiver in onCreate and removes it in onDestroy. The cancel menu item triggers the
 * broadcast that receiver listens for.
 */
package tv.obdaria.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.clip.Intents;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Schedule;

import tv.obdaria.android.R;
import tv.obdaria.android.view.CoverflowListView;

import app.api.NetworkMonitor;

public final class SelectCoverActivity extends BaseActivity {
	private BroadcastReceiver finishReceiver;
	private CoverflowListView coverflowList;

	/**
	 * getThumbTime is read at click time, so the share screen gets the frame showing when Next was
	 * tapped.
	 */
	private void startShareClip(Schedule schedule, long segmentStart, long segmentEnd, long clipStart, long clipEnd, View view) {
		startActivity(new Intent(this, ShareClipActivity.class)
				              .putExtra(Intents.EXTRA_SCHEDULE, schedule)
				              .putExtra(Intents.EXTRA_SEGMENT_START, segmentStart)
				              .putExtra(Intents.EXTRA_SEGMENT_END, segmentEnd)
				              .putExtra(Intents.EXTRA_CLIP_START, clipStart)
				              .putExtra(Intents.EXTRA_CLIP_END, clipEnd)
				              .putExtra(Intents.EXTRA_THUMB_TIME, coverflowList.getThumbTime())
		);

		// The new screen slides in while this one stays put; the reverse animation is set in
		// finish.
		overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
	}

	@Override
	public void finish() {
		super.finish();
		// Applied after super.finish so every way of closing, including the cancel broadcast,
		// plays the exit animation.
		overridePendingTransition(0, R.anim.anim_activity_out);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.activity_select_cover);
		coverflowList = (CoverflowListView)findViewById(android.R.id.list);

		Intent intent = getIntent();
		Schedule schedule = intent.getParcelableExtra(Intents.EXTRA_SCHEDULE);
		// Missing extras default to 0, so a caller that omits a bound passes 0 through to the
		// coverflow and the share screen.
		long segmentStart = intent.getLongExtra(Intents.EXTRA_SEGMENT_START, 0L);
		long segmentEnd = intent.getLongExtra(Intents.EXTRA_SEGMENT_END, 0L);
		long clipStart = intent.getLongExtra(Intents.EXTRA_CLIP_START, 0L);
		long clipEnd = intent.getLongExtra(Intents.EXTRA_CLIP_END, 0L);
		coverflowList.setClipRange(schedule, clipStart, clipEnd);

		TextView nextView = (TextView)findViewById(R.id.text_next);
		nextView.setOnClickListener(view -> startShareClip(schedule, segmentStart, segmentEnd, clipStart, clipEnd, view));

		// Any "clip flow cancelled" broadcast closes this screen. The cancel action sends that same
		// broadcast, which closes every screen registered this way, not just this one.
		if (finishReceiver == null) {
			finishReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				}
			};
			NetworkMonitor.registerClipFlowCancelledReceiver(this, finishReceiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.menu_action_bar_cover, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (finishReceiver != null) {
			// Clearing the field after unregistering keeps a second onDestroy from unregistering
			// twice.
			Broadcaster.getInstance(this).unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cancel does not call finish directly; this screen closes through its own receiver when
		// the broadcast arrives.
		if (item.getItemId() == R.id.menu_cancel) {
			NetworkMonitor.sendClipFlowCancelledBroadcast();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
