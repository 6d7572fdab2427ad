/*
 * Shows hashtag autocomplete results for a search text as a paged list. Text changes are delayed
 * on a main-looper Handler, then loadQuery starts an AutocompleteRequest for the first page, and
 * the adapter's getView calls loadNextPage as rows near the end are drawn. Pull-to-refresh sends
 * the first-page request again through RefreshListener. All callbacks share request, nextUrl,
 * count, tags and the initialized/loaded flags, and a new request cancels or waits for the one
 * held in request. That state is saved to and restored from the instance Bundle.
 */
package tv.obdaria.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import api.request.AutocompleteRequest;

import app.api.AppUtils;
import app.clip.AttrIds;
import app.clip.ui.PlainMenuTextView;

import com.android.volley.VolleyError;

import java.net.URL;
import java.util.ArrayList;

import result.ClipPage;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RefreshingListView;

public final class HashtagListFragment extends BaseListFragment {
	private static final String TAG = AppUtils.buildLogTag(HashtagListFragment.class);
	private CountListener countListener;
	private boolean showDrawables = true;
	private FrameLayout emptyHeader;
	private FrameLayout footerView;
	private RefreshingListView listView;
	private TextView emptyText;
	/**
	 * True once the first page for the current query has returned, with success or error, or the
	 * query was cleared; false means a first-page load is still pending.
	 */
	private boolean initialized = false;
	private AutocompleteRequest request;
	/**
	 * Picks the empty-state text; onFirstPageError leaves it false, so the "unable to load"
	 * message shows after a failed first page.
	 */
	private boolean loaded = false;
	private int pageSize;
	private SearchRunnable searchRunnable;
	private int loadThreshold;
	/**
	 * Null means there are no further pages to fetch.
	 */
	private URL nextUrl;
	private int count = 0;
	private Handler handler;
	/**
	 * Time of the last failed next-page load; 0 means no retry delay is in force.
	 */
	private long lastErrorTime = 0;
	private long retryDelayMillis;
	private String query;
	private final ArrayList<String> tags = new ArrayList<>();
	private int searchDelayMillis;
	private final HashtagAdapter adapter = new HashtagAdapter();
	private HashtagSelectListener selectListener;

	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle state) {
		super.onInflate(activity, attrs, state);
		// Only one attribute is requested, so index 0 is showDrawables, defaulting to true.
		TypedArray a = activity.obtainStyledAttributes(attrs, AttrIds.ATTR_IDS_SHOW_DRAWABLES);
		showDrawables = a.getBoolean(0, true);
		a.recycle();
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		pageSize = getResources().getInteger(R.integer.list_page_size);
		loadThreshold = getResources().getInteger(R.integer.list_page_load_threshold);
		retryDelayMillis = getResources().getInteger(R.integer.list_page_retry_millis);
		searchDelayMillis = getResources().getInteger(R.integer.search_delay_millis);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		handler = new Handler(Looper.getMainLooper());
		searchRunnable = new SearchRunnable();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View rootView = inflater.inflate(R.layout.fragment_hashtag_list, container, false);
		emptyHeader = (FrameLayout) View.inflate(getActivity(), R.layout.list_header_no_data, null);
		emptyText = emptyHeader.findViewById(R.id.text_try_again);
		listView = rootView.findViewById(android.R.id.list);
		footerView = (FrameLayout) inflater.inflate(R.layout.list_item_progress, listView, false);
		if(!showDrawables) {
			emptyText.setCompoundDrawables(null, null, null, null);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle state) {
		super.onViewCreated(view, state);
		// Prepare & populate list view
		listView.addCustomHeaderView(emptyHeader, null, false);
		listView.setAdapter(adapter);
		listView.removeHeaderView(emptyHeader);
		listView.setRefreshEnabled(false);
		listView.setOnRefreshRequestListener(new RefreshListener());
		listView.setOnItemClickListener(this::onItemClicked);

		if(state != null) {
			// Load everything from the saved state
			Log.i(TAG, "Loading from saved state");
			nextUrl = (URL) state.getSerializable("url");
			count = state.getInt("count");
			initialized = state.getBoolean("initialized");
			loaded = state.getBoolean("loaded");
			query = state.getString("query");
			// If the first page was still pending when state was saved, nothing usable was stored,
			// so the query is requested again.
			if(initialized) {
				@SuppressWarnings("unchecked")
				ArrayList<String> s = (ArrayList<String>) state.getSerializable("tags");
				// An empty saved list with a query means the search found nothing; with no query
				// the list just stays blank.
				if(!s.isEmpty()) {
					tags.addAll(s);
					adapter.notifyDataSetChanged();
					listView.setRefreshEnabled(true);
				} else if(query != null) {
					showEmptyState();
				}
				notifyCountChanged();
			} else {
				if(query != null) {
					loadQuery(query);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putSerializable("url", nextUrl);
		state.putInt("count", count);
		state.putBoolean("initialized", initialized);
		state.putBoolean("loaded", loaded);
		state.putString("query", query);
		state.putSerializable("tags", tags);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Empty the handler
		handler.removeCallbacks(searchRunnable);
	}

	/**
	 * Call this whenever the search text changes (i.e. the user types something) to load results.
	 *
	 * @param newQuery The new string in the search box
	 */
	public void onSearchTextChanged(String newQuery) {
		// Each change cancels the pending search, so only text left unchanged for
		// searchDelayMillis sends a request; empty text clears the list at once.
		handler.removeCallbacks(searchRunnable);
		searchRunnable.query = newQuery;
		if(TextUtils.isEmpty(newQuery)) {
			loadQuery(null);
		} else {
			handler.postDelayed(searchRunnable, searchDelayMillis);
		}
	}

	private void loadQuery(String newQuery) {
		if(newQuery == null || newQuery.isEmpty()) {
			query = null;
			initialized = true;
			loaded = true;
			lastErrorTime = 0;
			// Cancels any in-flight request and removes the progress footer that a next-page load
			// may have added.
			if(request != null) {
				request.cancel();
				listView.removeFooterView(footerView);
			}
			listView.setRefreshEnabled(false);
			listView.removeHeaderView(emptyHeader);
			nextUrl = null;
			count = 0;
			notifyCountChanged();
			tags.clear();
			adapter.notifyDataSetChanged();
		} else {
			query = newQuery;
			// Marks the load as pending, so state saved before the reply comes back makes
			// onViewCreated request the query again.
			initialized = false;
			loaded = false;
			lastErrorTime = 0;
			if(request != null) {
				request.cancel();
				listView.removeFooterView(footerView);
			}
			nextUrl = null;
			listView.setRefreshEnabled(false);
			request = new AutocompleteRequest(query, this::onFirstPageLoaded, this::onFirstPageError);
			request.setPageSize(pageSize);
			startRequest(request);
		}
	}

	private void onFirstPageLoaded(ClipPage page) {
		request = null;
		initialized = true;
		loaded = true;
		nextUrl = page.pageInfo.nextUrl;
		count = page.pageInfo.count;
		notifyCountChanged();
		tags.clear();
		adapter.notifyDataSetChanged();
		if(page.clips.size() > 0) {
			tags.addAll(page.clips);
			adapter.notifyDataSetChanged();
			listView.removeHeaderView(emptyHeader);
			listView.setRefreshEnabled(true);
		} else {
			showEmptyState();
		}
	}

	private void onFirstPageError(VolleyError error) {
		Log.e(TAG, "Error getting hashtags", error);
		request = null;
		// loaded stays false from loadQuery, so showEmptyState shows the unable-to-load text.
		initialized = true;
		tags.clear();
		adapter.notifyDataSetChanged();
		count = 0;
		notifyCountChanged();
		showEmptyState();
	}

	private void onNextPageLoaded(ClipPage page) {
		request = null;
		listView.removeFooterView(footerView);
		lastErrorTime = 0;
		nextUrl = page.pageInfo.nextUrl;
		int skip = 0;
		// A larger server count means items were added at the front, pushing earlier items into
		// this page. Example: count 50, page reports 53 with 25 clips and pageSize 25: delta 3, so
		// the first 3 clips are dropped as duplicates and count becomes 53. If delta exceeds
		// pageSize, the whole page is skipped and count only grows by its size.
		if(page.pageInfo.count > count) {
			int delta = page.pageInfo.count - count;
			if(delta <= pageSize) {
				skip = delta;
				count = page.pageInfo.count;
			} else {
				skip = page.clips.size();
				count += skip;
			}
		}
		tags.addAll(page.clips.subList(skip, page.clips.size()));
		adapter.notifyDataSetChanged();
		notifyCountChanged();
	}

	private void onNextPageError(VolleyError error) {
		Log.e(TAG, "Error getting hashtags", error);
		request = null;
		listView.removeFooterView(footerView);
		// Starts the retry delay; loadNextPage will not try again until retryDelayMillis has
		// passed.
		lastErrorTime = System.currentTimeMillis();
		AppUtils.showShortToast(R.string.toast_load_hashtags_failed);
	}

	public void setCountListener(CountListener l) {
		countListener = l;
	}

	public void setSelectListener(HashtagSelectListener l) {
		selectListener = l;
	}

	private void onItemClicked(AdapterView parent, View v, int position, long id) {
		if(selectListener != null) {
			// Position counts header rows, so the item is taken from the parent's adapter rather
			// than from tags directly.
			selectListener.onHashtagSelected((String) parent.getItemAtPosition(position));
		}
	}

	private void loadNextPage() {
		// Loads only when another page exists, no request is running, and the retry delay after
		// the last error has passed.
		if(nextUrl != null && request == null && System.currentTimeMillis() - lastErrorTime > retryDelayMillis) {
			listView.addFooterView(footerView);
			request = new AutocompleteRequest(nextUrl, this::onNextPageLoaded, this::onNextPageError);
			startRequest(request);
		}
	}

	private void notifyCountChanged() {
		if(countListener != null) {
			countListener.onCountChanged(count);
		}
	}

	private void showEmptyState() {
		// loaded true means the search succeeded with no results; false means the load failed.
		emptyText.setText(loaded ? R.string.alert_refresh_hashtags : R.string.alert_unable_to_load);
		// Adds the header only while fewer than two header views are counted, so repeated calls do
		// not add emptyHeader again.
		if(listView.getHeaderViewsCount() < 2) {
			listView.addHeaderView(emptyHeader, null, false);
		}
		listView.setRefreshEnabled(true);
	}

	// INNER CLASSES ===========================================================

	private class HashtagAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return tags.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions are logged and give null instead of throwing.
			if(position >= 0 && position < tags.size()) {
				return tags.get(position);
			} else {
				Log.e(TAG, "Bad position in getItem");
				return null;
			}
		}

		@Override
		@SuppressLint("SetTextI18n")
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// Reuses a recycled view only if it is the expected type; anything else is replaced
			// with a new row view.
			if(convertView instanceof PlainMenuTextView) {
				tv = (PlainMenuTextView) convertView;
			} else {
				tv = new PlainMenuTextView(parent.getContext(),
					getResources().getDimensionPixelSize(R.dimen.list_item_height_small));
			}
			tv.setText(getString(R.string.label_hashtag_placeholder, getItem(position)));
			// Fetches ahead when the row is within loadThreshold of the end; with 25 tags and a
			// threshold of 5, drawing rows 20 to 24 calls loadNextPage, whose own checks stop
			// duplicate requests.
			if(position >= getCount() - loadThreshold) {
				loadNextPage();
			}
			return tv;
		}

		@Override
		public long getItemId(int position) {
			// The row position is the item id, so ids shift when the list is refilled.
			return position;
		}
	}

	private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {
		private void onRefreshSuccess(ClipPage page) {
			request = null;
			loaded = true;
			listView.completeRefresh();
			nextUrl = page.pageInfo.nextUrl;
			count = page.pageInfo.count;
			notifyCountChanged();
			tags.clear();
			tags.addAll(page.clips);
			adapter.notifyDataSetChanged();
			if(page.clips.size() > 0) {
				listView.removeHeaderView(emptyHeader);
			} else {
				showEmptyState();
			}
		}

		private void onRefreshError(VolleyError error) {
			Log.e(TAG, "Error getting tags", error);
			request = null;
			listView.completeRefresh();
			// Before any successful load the empty header already shows the failure text, so the
			// toast is shown only after one.
			if(loaded) {
				AppUtils.showShortToast(R.string.toast_load_hashtags_failed);
			}
		}

		@Override
		public void onRefresh() {
			// Refresh replaces any running request, including a next-page load, and asks for the
			// first page of the current query again.
			if(request != null) {
				request.cancel();
				listView.removeFooterView(footerView);
			}
			request = new AutocompleteRequest(query, RefreshListener.this::onRefreshSuccess, RefreshListener.this::onRefreshError);
			request.setPageSize(pageSize);
			startRequest(request);
		}
	}

	private class SearchRunnable implements Runnable {

		/**
		 * Holds the latest search text; run passes it to the enclosing fragment's loadQuery.
		 */
		public String query;

		@Override
		public void run() {
			loadQuery(query);
		}

	}

	public interface CountListener {

		/**
		 * Receives the total count reported by the server, or 0 after the query is cleared or the
		 * first page fails.
		 */
		void onCountChanged(int count);

	}

	public interface HashtagSelectListener {

		/**
		 * Receives the tag text of the clicked row.
		 */
		void onHashtagSelected(String hashtag);

	}
}
