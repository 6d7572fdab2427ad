/*
 * Lets the user pick which subreddit Reddit sharing posts to, and turn Reddit sharing on or off.
 * The list holds the user's profile first, then the recent subreddits from RedditSession, then an
 * "other" entry that opens RedditSearchActivity. Picking any other row saves it and closes the
 * screen. A row's info button fetches the subreddit's details and shows them in a dialog. If that
 * fetch fails authentication, a token refresh runs and the fetch is retried. If the refresh fails
 * too, loginForShare is used as a fallback. The switch and list stay disabled while a fetch is in
 * flight, until its dialog is dismissed or an error restores them.
 */
package tv.obdaria.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import model.SubredditAbout;
import model.RedditToken;

import com.android.volley.AuthFailureError;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import api.request.SubredditAboutRequest;
import api.request.RedditTokenRefreshRequest;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RobotoTextView;

import app.api.AppUtils;
import app.api.RedditSession;

public final class RedditSettingsActivity extends SocialLoginActivity {
	private static final String LOG_TAG = AppUtils.buildLogTag(RedditSettingsActivity.class);

	/**
	 * Order matters: profile at index 0, recents in the middle, otherLabel last. With two recents
	 * that gives 4 rows, and position 3 is the one onSubredditClicked treats as search.
	 */
	private final List<String> subreddits = new ArrayList<String>();
	private final SubredditAdapter subredditAdapter = new SubredditAdapter();
	/**
	 * bind compares each row's string against these three values to choose its label, check mark
	 * and info-button visibility.
	 */
	private String selectedSubreddit, userSubreddit, otherLabel;

	/**
	 * Mirrors the switch; while false, row taps are ignored and rows are drawn grey with no check
	 * mark.
	 */
	private boolean switchEnabled = true;
	private Switch redditSwitch;
	private ListView listView;
	/**
	 * Non-null only while a request is in flight; fetchSubreddits and fetchInfo do nothing while
	 * their field is set, so repeated taps do not stack requests.
	 */
	private Request<?> listRequest, infoRequest;
	private FrameLayout progressLayout;
	private Drawable infoIconEnabled, infoIconDisabled;

	/**
	 * Appends without clearing, so it must run only once; onCreate is its only caller.
	 */
	private void populateList() {
		selectedSubreddit = RedditSession.getSubreddit();
		userSubreddit = RedditSession.getProfile();
		otherLabel = getString(R.string.label_other);

		subreddits.add(userSubreddit);
		subreddits.addAll(RedditSession.getRecentSubreddits());
		subreddits.add(otherLabel);

		subredditAdapter.notifyDataSetChanged();
	}

	private void onSubredditClicked(AdapterView view, View sub, int position, long id) {
		if (switchEnabled) {
			// The last item opens the subreddit search
			if (position == view.getCount() - 1) {
				startActivityForResult(new Intent(this, RedditSearchActivity.class), 3);
			} else {
				// Saves the tapped string as the target subreddit; for row 0 that is the profile
				// value itself.
				RedditSession.saveSubreddit((String)view.getItemAtPosition(position));
				finish();
			}
		}
	}

	private void onToggleChanged(CompoundButton view, boolean checked) {
		// notifyDataSetChanged makes every visible row rebind, so colours, icons and info-button
		// enabled state follow the switch.
		switchEnabled = checked;
		RedditSession.setEnabled(checked);
		subredditAdapter.notifyDataSetChanged();
	}

	private void onSubredditsLoaded(String subreddit, RedditToken session) {
		// Cleared before saving the token so a later refresh is not blocked by the finished
		// request.
		listRequest = null;
		RedditSession.saveToken(session);
		fetchInfo(subreddit);
	}

	private void onRefreshRetry(String subreddit, int result) {
		// A result of 0 retries the info fetch with the new login; any other value disables Reddit
		// sharing and leaves the screen.
		if (result == 0) {
			fetchInfo(subreddit);
		} else {
			RedditSession.setEnabled(false);
			finish();
		}
	}

	private void onSubredditsError(String subreddit, VolleyError error) {
		Log.e(LOG_TAG, "Refresh error", error);

		listRequest = null;

		// Retry refresh
		if (error instanceof AuthFailureError || (error.networkResponse != null && error.networkResponse.statusCode == 400)) {
			loginForShare(3, result -> onRefreshRetry(subreddit, result), true);
		} else {
			redditSwitch.setEnabled(true);
			listView.setEnabled(true);
			progressLayout.setVisibility(View.GONE);

			AppUtils.showShortToast(R.string.toast_reddit_connect_failed);
		}
	}

	private void onInfoDismissed(DialogInterface dialog) {
		// Undoes the disabling done in fetchInfo; the progress overlay was already hidden in
		// onInfoLoaded.
		redditSwitch.setEnabled(true);
		listView.setEnabled(true);
	}

	private void onInfoLoaded(SubredditAbout session) {
		infoRequest = null;
		progressLayout.setVisibility(View.GONE);

		// Message is the trimmed description, a blank line, then the submit text. The blank line
		// is added only when both are non-empty; if both are empty the dialog shows just the
		// title.
		StringBuilder b = new StringBuilder(256);
		if (!TextUtils.isEmpty(session.publicDescription)) {
			b.append(session.publicDescription.trim());
			if (!TextUtils.isEmpty(session.submitText)) {
				b.append("\n\n");
			}
		}
		if (!TextUtils.isEmpty(session.submitText)) {
			b.append(session.submitText);
		}

		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(session.displayName).setMessage(b).setPositiveButton(android.R.string.ok, null).create();
		// The OK button has a null listener, so it just dismisses, and that dismissal is what
		// re-enables the controls.
		dialog.setOnDismissListener(d -> onInfoDismissed(d));
		dialog.show();
	}

	private void onInfoError(String subreddit, VolleyError error) {
		Log.e(LOG_TAG, "Error getting subreddit", error);
		infoRequest = null;

		// On auth failure the controls stay disabled and the overlay stays up through the token
		// refresh. onSubredditsLoaded then calls fetchInfo again, which can run because
		// infoRequest was just cleared.
		if (error instanceof AuthFailureError) {
			Log.i(LOG_TAG, "Refresh");
			fetchSubreddits(subreddit);
		} else {
			redditSwitch.setEnabled(true);
			listView.setEnabled(true);
			progressLayout.setVisibility(View.GONE);

			AppUtils.showShortToast(R.string.toast_reddit_connect_failed);
		}
	}

	private void fetchSubreddits(String subreddit) {
		// The lambdas capture subreddit so the retry after a refresh fetches the same one.
		if (listRequest == null) {
			submitRequest(listRequest = new RedditTokenRefreshRequest(session -> onSubredditsLoaded(subreddit, session),
			                                                    error -> onSubredditsError(subreddit, error)));
		}
	}

	private void fetchInfo(String subreddit) {
		if (infoRequest == null) {
			// Locks input before sending; either onInfoDismissed or onInfoError unlocks it.
			redditSwitch.setEnabled(false);
			listView.setEnabled(false);
			progressLayout.setVisibility(View.VISIBLE);

			submitRequest(infoRequest = new SubredditAboutRequest(subreddit, session -> onInfoLoaded(session),
			                                                      error -> onInfoError(subreddit, error)));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			// Returning from search: closes when sharing is off or the search succeeded; a
			// cancelled search leaves the list open.
			if (!RedditSession.isEnabled() || resultCode == RESULT_OK) {
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.activity_reddit_settings);

		redditSwitch = (Switch)findViewById(R.id.switch_reddit);
		listView = (ListView)findViewById(android.R.id.list);
		progressLayout = (FrameLayout)findViewById(R.id.layout_progress);

		// Each icon is mutated before tinting so the teal and grey tints do not share drawable
		// state and overwrite each other.
		Drawable info = ContextCompat.getDrawable(this, R.drawable.icon_info);
		Objects.requireNonNull(info);
		infoIconEnabled = DrawableCompat.wrap(info.mutate());
		DrawableCompat.setTint(infoIconEnabled, ContextCompat.getColor(this, R.color.teal_2));

		info = ContextCompat.getDrawable(this, R.drawable.icon_info);
		Objects.requireNonNull(info);
		infoIconDisabled = DrawableCompat.wrap(info.mutate());
		DrawableCompat.setTint(infoIconDisabled, ContextCompat.getColor(this, R.color.grey_8));

		listView.setAdapter(subredditAdapter);
		listView.setOnItemClickListener((view, sub, pos, id) -> onSubredditClicked(view, sub, pos, id));
		redditSwitch.setOnCheckedChangeListener((sub, checked) -> onToggleChanged(sub, checked));

		if (savedState == null) {
			// Only on a fresh launch; after recreation the stored enabled flag is left as it was.
			RedditSession.setEnabled(true);
		}

		populateList();
	}

	/**
	 * One reusable row; the constructor wires the views once and bind restyles them for whichever
	 * subreddit the adapter passes.
	 */
	private class SubredditItemView extends LinearLayout {
		private final ImageView selectedIcon, infoButton;
		private final RobotoTextView titleView;
		private String subreddit;

		public SubredditItemView(Context context) {
			super(context);

			inflate(context, R.layout.list_item_subreddit, this);

			// AbsListView.LayoutParams is used because the row lives in a ListView; the height
			// comes from a fixed dimension.
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.share_clip_service_height)));
			setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

			selectedIcon = (ImageView)findViewById(R.id.image_selected);
			titleView = (RobotoTextView)findViewById(R.id.text_title);
			infoButton = (ImageView)findViewById(R.id.button_info);
			infoButton.setOnClickListener(v -> onInfoClicked(v));
		}

		private void onInfoClicked(View view) {
			// Uses the subreddit last passed to bind, so a recycled row queries its current entry.
			fetchInfo(subreddit);
		}

		public void bind(String subreddit) {
			this.subreddit = subreddit;

			boolean user = subreddit.equals(userSubreddit);
			boolean selected = subreddit.equals(selectedSubreddit);
			boolean other = subreddit.equals(otherLabel);

			titleView.setText((subreddit.equals(userSubreddit)) ? getString(R.string.label_your_profile) : subreddit);

			// INVISIBLE rather than GONE keeps row layout aligned for the profile and "other"
			// rows, which have no info.
			infoButton.setVisibility((user || other) ? View.INVISIBLE : View.VISIBLE);
			infoButton.setEnabled(switchEnabled);
			if (switchEnabled) {
				selectedIcon.setVisibility((selected) ? View.VISIBLE : View.INVISIBLE);
				titleView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
				infoButton.setImageDrawable(infoIconEnabled);
			} else {
				selectedIcon.setVisibility(View.INVISIBLE);
				titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_8));
				infoButton.setImageDrawable(infoIconDisabled);
			}
		}
	}

	/**
	 * Backed directly by the subreddits list; the item ID is simply the position.
	 */
	private class SubredditAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return subreddits.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position is logged and yields null instead of throwing.
			if (position >= 0 && position < subreddits.size()) {
				return subreddits.get(position);
			} else {
				Log.e(LOG_TAG, "Bad position in getItem");
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			SubredditItemView v;
			// Reuses the recycled view only when it is already a SubredditItemView; otherwise a
			// new row is built.
			if (view instanceof SubredditItemView) {
				v = (SubredditItemView)view;
			} else {
				v = new SubredditItemView(parent.getContext());
			}

			v.bind((String)getItem(position));

			return v;
		}
	}
}
