/*
 * Reads a pending bookmark, schedule, timezone and location from the launching intent and hands
 * them to the segment list fragment. That handoff happens only on a fresh start. A receiver for
 * the cancel broadcast is registered in onCreate and removed in onDestroy, and the cancel menu
 * item sends that broadcast.
 */
package tv.obdaria.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.clip.Intents;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Schedule;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.SegmentListFragment;

import app.api.BookmarkStore;
import app.api.NetworkMonitor;

/**
 * Lets the user choose a segment of a schedule. It closes on the same "clip flow cancelled" broadcast as the
 * other clip screens.
 */
public final class SelectSegmentActivity extends BaseActivity {
	private BroadcastReceiver finishReceiver;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.anim_activity_out);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.activity_select_segment);

		Intent intent = getIntent();
		BookmarkStore.Bookmark pending = intent.getParcelableExtra(Intents.EXTRA_BOOKMARK);
		Schedule schedule = intent.getParcelableExtra(Intents.EXTRA_SCHEDULE);
		String timezone = intent.getStringExtra(Intents.EXTRA_TIMEZONE);
		Location location = intent.getParcelableExtra(Intents.EXTRA_LOCATION);

		SegmentListFragment segmentList = (SegmentListFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_segment_list);
		// Skipped when recreating from saved state, so the fragment is not handed its data a
		// second time.
		if (savedState == null) {
			// A pending bookmark takes precedence; schedule, timezone and location are then not
			// used.
			if (pending != null) {
				segmentList.setPendingSchedule(pending);
			} else {
				segmentList.loadSchedule(schedule, timezone, location);
			}
		}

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

		getMenuInflater().inflate(R.menu.menu_action_bar_segments, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (finishReceiver != null) {
			// Nulling the field keeps a repeated onDestroy from unregistering twice.
			Broadcaster.getInstance(this).unregisterReceiver(finishReceiver);
			finishReceiver = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_cancel) {
			// Closing happens through finishReceiver, like every other screen listening for the
			// same broadcast.
			NetworkMonitor.sendClipFlowCancelledBroadcast();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
