/*
 * Shows subreddit names that match the typed text and opens an About dialog for any row. Each edit
 * reschedules one shared SearchRunnable on a main-thread Handler. When it fires, search() cancels
 * any running SubredditSearchRequest and starts a new one, unless a token refresh is pending.
 * Results fill the subreddits list behind SubredditAdapter, and the loaded and initialized flags
 * choose the empty-list text and what is restored after recreation. Each of the three request
 * fields is non-null only while its request runs, which keeps at most one of each kind in flight.
 */
package tv.obdaria.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import api.request.SubredditAboutRequest;
import api.request.SubredditSearchRequest;
import api.request.RedditTokenRefreshRequest;

import app.api.AppUtils;
import app.api.RedditSession;

import model.SubredditAbout;
import model.RedditToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tv.obdaria.android.R;
import tv.obdaria.android.view.ClearableEditText;
import tv.obdaria.android.view.RobotoTextView;

/**
 * Lets the user pick a subreddit by searching for its name. The pick is saved with RedditSession
 * and the screen ends with RESULT_OK. Typing is debounced by searchDelayMillis. An AuthFailureError
 * search error starts one token refresh, and the query runs again afterwards.
 */
public final class RedditSearchActivity extends SocialLoginActivity
{
	private static final String TAG = AppUtils.buildLogTag(RedditSearchActivity.class);

	/**
	 * One instance is reused: each edit overwrites its query and removeCallbacks drops the pending
	 * run, so only the text left after a pause of searchDelayMillis is searched.
	 */
	private SearchRunnable searchRunnable;
	private Handler handler;
	private int searchDelayMillis;
	private ClearableEditText searchView;
	private ListView listView;
	private FrameLayout progressLayout;
	private TextView emptyView;
	private Drawable infoIcon;
	/**
	 * The last non-empty query, either sent or waiting on a refresh, and null after the text is
	 * cleared. The refresh callbacks rerun it, and it is saved across recreation.
	 */
	private String query;
	/**
	 * initialized turns true when a search ends either way or the query is cleared, and loaded
	 * turns true only on success or clear. After an error, initialized is true and loaded is
	 * false.
	 */
	private boolean initialized;
	private boolean loaded;
	private final ArrayList<String> subreddits = new ArrayList<String>();
	private final SubredditAdapter adapter = new SubredditAdapter();

	private Request<?> subredditsRequest;
	private Request<?> refreshRequest;
	private Request<?> detailsRequest;

	/**
	 * A row view built in code from list_item_subreddit. getView reuses it, and bind swaps in the
	 * name that the info button later looks up.
	 */
	private class SubredditItemView extends LinearLayout
	{
		private String subreddit;
		private final RobotoTextView titleView;
		private final ImageView infoButton;

		public SubredditItemView(Context context)
		{
			super(context);

			inflate(context, R.layout.list_item_subreddit, this);

			int height = getResources().getDimensionPixelSize(R.dimen.share_clip_service_height);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
			setLayoutParams(params);

			setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));

			ImageView imageView = (ImageView)findViewById(R.id.image_selected);
			imageView.setVisibility(View.GONE);

			titleView = (RobotoTextView)findViewById(R.id.text_title);
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)titleView.getLayoutParams();
			linearParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.share_clip_horizontal_padding);
			titleView.setLayoutParams(linearParams);

			infoButton = (ImageView)findViewById(R.id.button_info);
			// infoIcon is set in onCreate before the adapter is attached, so every row gets the
			// tinted icon.
			infoButton.setImageDrawable(infoIcon);

			infoButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onInfoClicked(v);
				}
			});
		}

		private void onInfoClicked(View view)
		{
			showSubredditInfo(subreddit);
		}

		public void bind(String subreddit)
		{
			this.subreddit = subreddit;
			titleView.setText(subreddit);
		}
	}

	private class SubredditAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return subreddits.size();
		}

		@Override
		public Object getItem(int position)
		{
			Object item;
			// Out-of-range positions give null instead of throwing.
			if(position >= 0 && position < subreddits.size())
			{
				item = subreddits.get(position);
			}
			else
			{
				Log.e(TAG, "Bad position in getItem");
				item = null;
			}
			return item;
		}

		@Override
		public long getItemId(int position)
		{
			// The position is the id, so ids change whenever the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SubredditItemView item;
			if(convertView instanceof SubredditItemView)
			{
				item = (SubredditItemView)convertView;
			}
			else
			{
				item = new SubredditItemView(parent.getContext());
			}
			item.bind((String)getItem(position));
			return item;
		}
	}

	private class SearchRunnable implements Runnable
	{
		public String query;

		@Override
		public void run()
		{
			search(query);
		}
	}

	private void onSubredditClicked(AdapterView parent, View view, int position, long id)
	{
		String subreddit = (String)parent.getItemAtPosition(position);
		RedditSession.saveSubreddit(subreddit);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Saves the new token and reruns the remembered query. A null query takes search's empty
	 * branch and just clears the list.
	 */
	private void onRefreshSuccess(RedditToken profile)
	{
		refreshRequest = null;
		RedditSession.saveToken(profile);
		search(query);
	}

	/**
	 * A result of 0 reruns the query; any other value turns the Reddit session off and closes the
	 * screen.
	 */
	private void onRefreshResult(int result)
	{
		if(result == 0)
		{
			search(query);
		}
		else
		{
			RedditSession.setEnabled(false);
			finish();
		}
	}

	private void onRefreshError(VolleyError error)
	{
		Log.e(TAG, "Refresh error", error);
		refreshRequest = null;

		boolean badrefresh = false;
		// An AuthFailureError or an HTTP 400 response counts as a refresh that can't succeed. Other
		// errors leave the session alone.
		if(error instanceof AuthFailureError)
		{
			badrefresh = true;
		}
		else
		{
			NetworkResponse response = error.networkResponse;
			if(response != null && response.statusCode == 400)
			{
				badrefresh = true;
			}
		}

		if(badrefresh)
		{
			// The stored token can't be refreshed, so the account is connected again
			loginForShare(3, result -> onRefreshResult(result), true);
		}
		else
		{
			// Network error
			updateEmptyText();
			subreddits.clear();
			adapter.notifyDataSetChanged();
			AppUtils.showShortToast(R.string.toast_reddit_connect_failed);
		}
	}

	/**
	 * setSelection(0) puts a fresh result list back at its top.
	 */
	private void onSearchSuccess(List result)
	{
		subredditsRequest = null;
		initialized = true;
		loaded = true;
		subreddits.clear();
		// An empty result leaves the list clear, and because loaded is now true,
		// alert_no_subreddits is shown.
		if(result.isEmpty())
		{
			updateEmptyText();
		}
		else
		{
			subreddits.addAll(result);
			listView.setSelection(0);
		}
		adapter.notifyDataSetChanged();
	}

	private void onSearchError(VolleyError error)
	{
		Log.e(TAG, "Error searching subreddits", error);
		subredditsRequest = null;
		// loaded stays false, so the empty view shows alert_load_subreddits. After recreation the
		// saved list is restored rather than the search being run again.
		initialized = true;

		if(error instanceof AuthFailureError)
		{
			Log.i(TAG, "Refresh");
			// subredditsRequest is already null. The query comes back through onRefreshSuccess or
			// onRefreshResult.
			startRefresh();
		}
		else
		{
			// Network error
			updateEmptyText();
			subreddits.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Undoes the disabling done in showSubredditInfo. The OK button has no listener, so closing by
	 * it or by back both end up here.
	 */
	private void onDetailsDismissed(DialogInterface dialog)
	{
		searchView.setEnabled(true);
		listView.setEnabled(true);
	}

	private void onDetailsLoaded(SubredditAbout session)
	{
		detailsRequest = null;
		progressLayout.setVisibility(View.GONE);

		StringBuilder b = new StringBuilder(256);
		// Joins the trimmed description and the submit text with a blank line only when both
		// exist: A and B give A, a blank line, then B, while only B gives just B.
		if(!TextUtils.isEmpty(session.publicDescription))
		{
			b.append(session.publicDescription.trim());
			if(!TextUtils.isEmpty(session.submitText))
			{
				b.append("\n\n");
			}
		}
		if(!TextUtils.isEmpty(session.submitText))
		{
			b.append(session.submitText);
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(session.displayName).setMessage(b)
			.setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				onDetailsDismissed(dialog);
			}
		});
		dialog.show();
	}

	private void onDetailsError(VolleyError error)
	{
		Log.e(TAG, "Error getting subreddit", error);
		detailsRequest = null;

		searchView.setEnabled(true);
		listView.setEnabled(true);
		progressLayout.setVisibility(View.GONE);
		AppUtils.showShortToast(R.string.toast_reddit_connect_failed);
	}

	private void startRefresh()
	{
		// Guarded so that an error during a running refresh doesn't start a second one.
		if(refreshRequest == null)
		{
			startRequest(refreshRequest = new RedditTokenRefreshRequest(profile -> onRefreshSuccess(profile),
				error -> onRefreshError(error)));
		}
	}

	private void search(String query)
	{
		// Cancelling first keeps an older response from overwriting the list for the new query,
		// since a cancelled Volley request delivers no response.
		if(subredditsRequest != null)
		{
			subredditsRequest.cancel();
			subredditsRequest = null;
		}

		// An empty query clears the list locally without any request and marks it loaded, so
		// alert_no_subreddits shows.
		if(TextUtils.isEmpty(query))
		{
			this.query = null;
			initialized = true;
			loaded = true;
			updateEmptyText();
			subreddits.clear();
			adapter.notifyDataSetChanged();
		}
		else
		{
			this.query = query;
			initialized = false;
			loaded = false;
			// While a refresh is pending, only the query is stored; the refresh callback runs it
			// afterwards.
			if(refreshRequest == null)
			{
				startRequest(subredditsRequest = new SubredditSearchRequest(query, result -> onSearchSuccess(result),
					error -> onSearchError(error)));
			}
			else
			{
				Log.i(TAG, "Wait for refresh");
			}
		}
	}

	private void updateEmptyText()
	{
		emptyView.setText(loaded ? R.string.alert_no_subreddits : R.string.alert_load_subreddits);
	}

	private void showSubredditInfo(String subreddit)
	{
		// Taps while an About request runs are ignored, and the search box and list stay disabled
		// until it ends.
		if(detailsRequest == null)
		{
			searchView.setEnabled(false);
			listView.setEnabled(false);
			progressLayout.setVisibility(View.VISIBLE);
			startRequest(detailsRequest = new SubredditAboutRequest(subreddit, session -> onDetailsLoaded(session),
				error -> onDetailsError(error)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reddit_search);
		searchView = (ClearableEditText)findViewById(R.id.edit_search);

		listView = (ListView)findViewById(android.R.id.list);
		progressLayout = (FrameLayout)findViewById(R.id.layout_progress);
		emptyView = (TextView)findViewById(android.R.id.empty);

		Drawable infoDrawable = ContextCompat.getDrawable(this, R.drawable.icon_info);
		Objects.requireNonNull(infoDrawable);
		// mutate gives this screen its own copy of the drawable state, so the tint doesn't change
		// the icon elsewhere.
		infoIcon = DrawableCompat.wrap(infoDrawable.mutate());
		DrawableCompat.setTint(infoIcon, ContextCompat.getColor(this, R.color.teal_2));
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onSubredditClicked(parent, view, position, id);
			}
		});

		// handler and searchRunnable are assigned further down; both are set before onCreate
		// returns.
		searchView.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable e)
			{
				String query = e.toString().trim();
				handler.removeCallbacks(searchRunnable);
				searchRunnable.query = query;
				// Clearing the text takes effect at once, while non-empty text waits
				// searchDelayMillis.
				if(TextUtils.isEmpty(query))
				{
					search(query);
				}
				else
				{
					handler.postDelayed(searchRunnable, searchDelayMillis);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});

		handler = new Handler(Looper.getMainLooper());
		searchRunnable = new SearchRunnable();
		Resources res = getResources();
		searchDelayMillis = res.getInteger(R.integer.search_delay_millis);

		// A finished search restores the saved list, and an unfinished one with a query is sent
		// again. With no saved state the list starts empty until the user types.
		if(savedInstanceState != null)
		{
			initialized = savedInstanceState.getBoolean("initialized");
			loaded = savedInstanceState.getBoolean("loaded");
			query = savedInstanceState.getString("query");
			if(initialized)
			{
				ArrayList<String> result = (ArrayList<String>)savedInstanceState.getSerializable("result");
				if(!result.isEmpty())
				{
					subreddits.addAll(result);
					adapter.notifyDataSetChanged();
				}
				else
				{
					updateEmptyText();
				}
			}
			else if(query != null)
			{
				search(query);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops a pending search so it cannot run after the screen is gone.
		handler.removeCallbacks(searchRunnable);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("initialized", initialized);
		outState.putBoolean("loaded", loaded);
		outState.putString("query", query);
		// Saves the list itself, so a restored screen doesn't need to search again.
		outState.putStringArrayList("result", subreddits);
	}
}
