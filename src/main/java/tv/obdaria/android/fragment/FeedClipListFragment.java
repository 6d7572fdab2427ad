/*
 * Shows a tabbed clip list where tab 1 is the new feed and tab 2 the popular feed. Each tab keeps
 * its own clips, request, next-page URL, count and flags, and the current* fields mirror the shown
 * tab once selectTab copies them in. Callbacks carry the tab captured at request time, so a late
 * result updates its own tab and touches the screen only if that tab is still shown. Binding cells
 * near the end pages in more, and pull-to-refresh replaces a tab's list. On the new tab, a
 * one-minute poll prepends clips newer than the last feed timestamp.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import app.api.AppUtils;
import app.clip.Intents;
import app.clip.Services;
import app.clip.ui.ClipCellView;
import app.playback.PlaybackSession;

import broadcast.Broadcaster;

import host.BaseActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import model.Clip;
import model.PageInfo;
import model.Profile;
import model.Tag;

import api.request.ApiRequest;
import api.request.ClipsUrlRequest;
import api.request.FeedRequest;
import api.request.NewClipsFeedRequest;

import result.ClipPage;
import result.TimestampedFeedResult;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkTabView;
import tv.obdaria.android.view.RobotoTextView;

import java.net.URL;
import java.util.ArrayList;

/**
 * Fragment that displays two lists of clips: New and Popular.
 */
public final class FeedClipListFragment<T extends ClipPage<Clip>>
		extends BaseListFragment {

	private static final String logTag =
			AppUtils.buildLogTag(FeedClipListFragment.class);

	/**
	 * Handler on the main looper that runs newClipsRunnable for the new-clips poll. It is created
	 * in onCreate.
	 */
	private Handler        handler;
	/**
	 * Set to checkNewClips in onCreate. The same instance is posted and removed, so
	 * removeCallbacks can find it.
	 */
	private Runnable       newClipsRunnable;

	/**
	 * All four are read from resources in onAttach: the page size for feed requests, how many rows
	 * from the end trigger loadMore, the scroll distance in pixels the new-clips button ignores,
	 * and the most clips onSaveInstanceState will store.
	 */
	private int         pageSize, loadThreshold, newClipButtonSlop,
			maxSavedClips;
	/**
	 * The clip given to focusClip. It is kept so each reload of the new tab puts it at the top
	 * until the feed itself returns a clip with the same id.
	 */
	private Clip focusedClip;
	/**
	 * Minimum wait after a failed page load before loadMore tries again.
	 */
	private long        retryMillis;

	/**
	 * In-flight request for each tab. currentRequest is the same object as the shown tab's
	 * request, and null means nothing is running for it.
	 */
	private ApiRequest<T> newRequest, popularRequest, currentRequest;
	/**
	 * Next-page URLs taken from each tab's page info. Null means there is no further page, which
	 * is what lets showEndOfFeed add its footer.
	 */
	private URL newNextUrl, popularNextUrl, currentUrl;
	/**
	 * Each tab's clips in display order. After selectTab, visibleClips is the same object as one
	 * of the two lists, not a copy.
	 */
	private ArrayList<Clip>
			newClips = new ArrayList<>(0),
			popularClips = new ArrayList<>(0),
			visibleClips = new ArrayList<>(0);
	/**
	 * Initialized means a first load finished, with or without success; loaded means it succeeded.
	 * Together they choose between the progress view, the unable-to-load header and the empty-feed
	 * footer.
	 */
	private boolean
			newInitialized = false, newLoaded = false,
			popularInitialized = false, popularLoaded = false,
			currentInitialized, currentLoaded;
	/**
	 * Feed total reported by the last page. onLoadMoreLoaded compares it with the next page's
	 * total to find clips added at the head. currentTab is 1 or 2, and 0 before any selection.
	 */
	private int newCount = 0, popularCount = 0, currentTab;
	// Other new clips
	private ApiRequest<?> newClipsRequest;
	/**
	 * True from posting the poll until its result or error arrives, so at most one poll is pending
	 * or running at a time.
	 */
	private boolean refreshScheduled = false;
	/**
	 * Timestamp from the newest feed or poll result. It is sent with each poll, and 0 stops
	 * polling.
	 */
	private long newClipsTimestamp = 0;
	/**
	 * newClipCount counts polled clips not yet scrolled to, and lastShownCount is the count the
	 * button text was last built for. lastFirstVisible and lastFirstTop hold the previous scroll
	 * position, used to tell scroll direction.
	 */
	private int newClipCount = 0, lastShownCount = 0, lastFirstVisible =
			Integer.MAX_VALUE, lastFirstTop = 0;
	/**
	 * Time of the last failed page load, compared with retryMillis. 0 allows an immediate load.
	 */
	private long lastFailureTime = 0;
	// State
	private int scrollState = 0;
	// Listeners
	private Clip.ClipListener clipListener;
	/**
	 * The two follow-state listeners only set needsRefresh. The reload waits for onResume or for
	 * the fragment to become visible.
	 */
	private Tag.FollowStateListener subscriptionListener;
	private Profile.FollowStateListener channelListener;
	private Profile.ProfileChangeListener channelUpdateListener;
	// Views
	private FrameLayout progressLayout, noDataHeader, loadingFooter;
	private RefreshingListView listView;
	private RkTabView tabView;
	private RobotoTextView endOfFeedView, newClipsButton, noDataFooter;
	private View footerSpacer;
	/**
	 * A single adapter reads visibleClips, so a tab switch needs only the swap and
	 * notifyDataSetChanged.
	 */
	private final ClipAdapter adapter = new ClipAdapter();
	// State
	private boolean needsRefresh = false, resumed = false;
	// Playback
	private int playbackState = PlaybackStateCompat.STATE_NONE;
	// Media
	private final PlaybackSession mediaSessionManager =
			Services.getPlaybackSession();
	// Inner classes
	private final MediaControllerCompat.Callback playbackCallback =
			new PlaybackCallback();

	public void scrollToTop() {
		// Position 0 is the tab header, so this shows the very top of the list.
		listView.setSelection(0);
	}

	// ---------------------------------------------------------------------
	// Bookkeeping
	// ---------------------------------------------------------------------

	private void insertFocusedClip() {
		// Called after a new-tab load or refresh has filled newClips. Matching is by id, so a
		// focused clip that the feed already holds stays where the feed put it.
		if (focusedClip != null) {
			// Don't insert if the clip is already present.
			String clipId = focusedClip.id;
			boolean clipPresent = false;
			for (Clip c : newClips) {
				if (c.id.equals(clipId)) {
					clipPresent = true;
					break;
				}
			}
			// An already present clip needs no further insertion. An inserted clip stays in
			// focusedClip, so each later reload of the new tab puts it back on top.
			if (clipPresent) {
				// Clear for subsequent insertion.
				focusedClip = null;
			} else {
				// Insert at top.
				newClips.add(0, focusedClip);
			}
		}
	}

	// ---------------------------------------------------------------------
	// New clips refresh
	// ---------------------------------------------------------------------

	private void scheduleRefresh() {
		// Refresh every minute.
		postRefreshDelayed(60000);
	}

	private void postRefreshDelayed(long millis) {
		// Posts at most once at a time, only while resumed and attached, and only after a new-tab
		// load has supplied a timestamp. A timestamp of 0 means no baseline yet, so there is
		// nothing to poll from.
		if (!refreshScheduled && resumed && isAdded() &&
				newClipsTimestamp > 0) {
			handler.postDelayed(newClipsRunnable, millis);
			refreshScheduled = true;
		}
	}

	/**
	 * Stops preview playback in every cell currently on screen. It is used before tab switches,
	 * refreshes and when the fragment is hidden.
	 */
	private void pauseVisibleItems() {
		if (listView != null) {
			int childCount = listView.getChildCount();
			ClipCellView cell;
			for (int i = 0; i < childCount; i++) {
				// Headers and footers are children too, so non-cell views are skipped.
				try {
					cell = (ClipCellView) listView.getChildAt(i);
					cell.resetPlayback();

				} catch (ClassCastException ignored) {
					// A non-cell view.
				}
			}
		}
	}

	private void cancelScheduledRefresh() {
		// Because refreshScheduled remains true while the check request is in flight, this also
		// cancels a request that has already started, not just the pending runnable.
		if (refreshScheduled && handler != null) {
			handler.removeCallbacks(newClipsRunnable);
			refreshScheduled = false;

			// A request exists only once the runnable has fired. Cancelling it keeps its callbacks
			// from running, and those callbacks are what reschedule the poll.
			if (newClipsRequest != null) {
				newClipsRequest.cancel();
				newClipsRequest = null;
			}
		}
	}

	// ---------------------------------------------------------------------
	// Regular feed methods
	// ---------------------------------------------------------------------

	private ApiRequest<T> createFeedRequest(Response.Listener<T> onSuccess,
											Response.ErrorListener onError) {
		ApiRequest<T> request = null;
		// Tab 1 maps to the new feed, tab 2 to popular, and any other value yields null.
		if (currentTab == 1) {
			// Both tabs use the same request type and differ only in the feed name passed.
			request = new FeedRequest<>(
					"new",
					onSuccess, onError,
					(BaseActivity) getActivity());

		} else if (currentTab == 2) {
			request = new FeedRequest<>(
					"popular",
					onSuccess, onError,
					(BaseActivity) getActivity());

		} else {
			Log.wtf(logTag, "No source");
		}

		if (request != null) {
			request.setPageSize(pageSize);
		}

		return request;
	}

	private void hideNewClipsButton() {
		newClipsButton.setVisibility(View.INVISIBLE);
	}

	// ---------------------------------------------------------------------
	// Various callbacks
	// ---------------------------------------------------------------------

	private void onFeedLoaded(int tab, final ClipPage data) {

		// First-page handler for startFeedLoad. It appends to lists that startFeedLoad already
		// cleared, so each list ends up holding exactly this page, plus the focused clip on the
		// new tab.
		PageInfo info;

		if (tab == 1) {
			newRequest = null;
			newInitialized = true;
			newLoaded = true;

			info = data.pageInfo;
			newNextUrl = info.nextUrl;
			newCount = info.count;
			// Results for tab 1 must be TimestampedFeedResult, or this cast throws. The timestamp
			// becomes the baseline for the new-clips poll.
			TimestampedFeedResult timestampedData =
					(TimestampedFeedResult) data;
			newClips.addAll(timestampedData.clips);
			newClipsTimestamp = timestampedData.timestamp;
			// Runs after the page is added, so duplicates are checked against it and an inserted
			// clip lands above it.
			insertFocusedClip();
			scheduleRefresh();

		} else {
			popularRequest = null;
			popularLoaded = true;
			popularInitialized = true;

			info = data.pageInfo;
			popularNextUrl = info.nextUrl;
			popularCount = info.count;
			popularClips.addAll(data.clips);
		}

		// A result for a tab that is not shown only updates that tab's fields; selectTab copies
		// them into the current* fields on switching.
		if (currentTab == tab){
			currentRequest = null;
			currentInitialized = true;
			currentLoaded = true;
			currentUrl = data.pageInfo.nextUrl;

			// Hides the spinner shown by startFeedLoad or selectTab.
			progressLayout.setVisibility(View.GONE);

			if (data.clips.size() > 0) {
				adapter.notifyDataSetChanged();
				// Pull-to-refresh was turned off by selectTab and is turned back on only once the
				// shown tab has a result.
				listView.setRefreshEnabled(true);
				showEndOfFeed();

			} else {
				showNoData();
			}
		}
	}

	private void onFeedError(int tab, VolleyError e) {

		Log.e(logTag, "Error getting clips", e);

		// Initialized is set while loaded stays false. showNoData then picks the unable-to-load
		// header, and selectTab shows that header again instead of reloading, so pull-to-refresh
		// is the way to retry.
		if (tab == 1) {
			newRequest = null;
			newInitialized = true;

		} else {
			popularRequest = null;
			popularInitialized = true;
		}

		if (currentTab == tab){
			currentRequest = null;
			currentInitialized = true;

			progressLayout.setVisibility(View.GONE);
			showNoData();
		}
	}

	private void onLoadMoreError(int tab, VolleyError e) {

		Log.e(logTag, "Error getting clips", e);

		if (tab == 1) {
			newRequest = null;
		} else {
			popularRequest = null;
		}

		// The page URL is left as it was, so the same page is requested again once retryMillis has
		// passed since lastFailureTime.
		if (currentTab == tab) {
			currentRequest = null;
			listView.removeFooterView(loadingFooter);
			lastFailureTime = System.currentTimeMillis();
			AppUtils.showShortToast(R.string.toast_load_clips_failed);
		}
	}

	private void onLoadMoreLoaded(int tab, final ClipPage data) {

		PageInfo info;
		int count, lastCount, oldSize;

		if (tab == 1) {
			newRequest = null;
			info = data.pageInfo;
			newNextUrl = info.nextUrl;
			lastCount = newCount;
			count = info.count;
			// oldSize is the number of leading clips in this page to drop because they were
			// already shown.
			oldSize = 0;

			// When count is not above lastCount, oldSize stays 0 and the whole page is appended.
			if (count > lastCount) {
				// Compute how many new clips have been added since the page
				// was requested
				oldSize = count - lastCount;
				// Worked example with pageSize 20: the last page was fetched when the feed held 40
				// clips (newCount) and now reports 43, so 3 clips were added at the head. Every
				// item has shifted down by 3, and the first 3 clips of this page were already
				// shown at the end of the previous page. oldSize 3 skips them, and newCount
				// becomes 43.
				if (oldSize <= pageSize) {
					// Since at most pageSize new clips could have been added
					// to the page after it was requested, we must eliminate
					// the first part of clips in this page.
					newCount = count;
				} else {
					// The page was touched more than once in between, so
					// we can't determine which clips should be eliminated,
					// but we can make a reasonable guess.
					oldSize = data.clips.size();
					// With more than pageSize additions, say 40 to 70, the overlap cannot be
					// located, so the whole page is skipped (subList from size to size is empty).
					// Only the count advances, by the number of clips skipped.
					newCount += oldSize;
				}
			}

			// Finally, add the new clips.
			newClips.addAll(
					data.clips.subList(oldSize, data.clips.size()));

		} else {
			popularRequest = null;
			info = data.pageInfo;
			popularNextUrl = info.nextUrl;
			lastCount = popularCount;
			count = info.count;
			oldSize = 0;

			// Same overlap rule as the new tab: skip count minus lastCount leading clips when that
			// is at most pageSize, otherwise skip the page.
			if (count > lastCount) {
				oldSize = count - lastCount;
				if (oldSize <= pageSize) {
					popularCount = count;
				} else {
					oldSize = data.clips.size();
					popularCount += oldSize;
				}
			}

			popularClips.addAll(
					data.clips.subList(oldSize, data.clips.size()));
		}

		if (currentTab == tab){
			currentRequest = null;
			// currentUrl follows the page's next URL. Null here stops further loadMore calls and
			// lets showEndOfFeed add its footer.
			currentUrl = data.pageInfo.nextUrl;

			listView.removeFooterView(loadingFooter);
			// Success clears the failure stamp, so the next load is not delayed.
			lastFailureTime = 0;

			adapter.notifyDataSetChanged();
			showEndOfFeed();
		}
	}

	private void onNewClipsLoaded(final TimestampedFeedResult data) {

		// The page count is taken as the number of clips newer than the timestamp sent. It is
		// added to the unseen count, and the clips are prepended above the current list.
		newClipsRequest = null;
		PageInfo info = data.pageInfo;
		int itemsFound = info.count;

		if (itemsFound > 0){
			newClipCount += itemsFound;
			newClipsTimestamp = data.timestamp;
			// Inserting at index 0 keeps the poll's own order above the existing clips.
			newClips.addAll(0, data.clips);

			if (currentTab == 1) {
				adapter.notifyDataSetChanged();

				int firstVisible = listView.getFirstVisiblePosition();
				int top = 0;
				// Takes the child at list position 2 when it is on screen (firstVisible 0 gives
				// child 2), otherwise child 0. Its top offset is reapplied after the selection
				// moves.
				View topView = listView.getChildAt(
						Math.max(0, 2 - firstVisible));
				if (topView != null) {
					top = topView.getTop();
				}

				// Adjust selection to account for new clips.
				firstVisible = Math.max(2, firstVisible) + itemsFound;
				// Example: with position 5 first on screen and 3 clips found, the selection moves
				// to 8 at the same top offset, keeping the same row in view. A first position of 0
				// or 1 counts as 2. The result is recorded so onScroll does not read the jump as a
				// downward scroll and hide the button.
				lastFirstVisible = firstVisible;
				lastFirstTop = top;
				listView.setSelectionFromTop(firstVisible, top);

				// While the list is moving, showing the button is left to onScroll.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					showNewClipsButton();
				}
			}
		}

		// The flag stays true from posting until the result arrives. It must be cleared here, or
		// postRefreshDelayed would refuse to post and the one-minute polling would stop.
		refreshScheduled = false;
		scheduleRefresh();
	}

	private void onNewClipsError(VolleyError e) {
		Log.e(logTag, "Error getting new", e);
		newClipsRequest = null;
		// Cleared so polling continues after a failed check, on the same one-minute period.
		refreshScheduled = false;
		scheduleRefresh();
	}

	private void checkNewClips() {
		// Runs on the main looper from newClipsRunnable while refreshScheduled is still true,
		// which lets cancelScheduledRefresh cancel the request started here.
		if (newClipsTimestamp > 0) {
			FeedClipListFragment<T> self = this;
			NewClipsFeedRequest request =
					new NewClipsFeedRequest(newClipsTimestamp,
							self::onNewClipsLoaded, self::onNewClipsError,
							(BaseActivity) getActivity());

			// Get new clips
			startRequest(newClipsRequest = request);

		} else {
			Log.w(logTag, "No timestamp");
		}
	}

	@SuppressWarnings("UnusedParameters")
	private void onNewClipsButtonClick(View v) {
		// Once position 0 or 1 is on screen, onScroll also zeroes newClipCount.
		scrollToTop();
	}

	@SuppressWarnings("UnusedParameters")
	private void onEndOfFeedClick(View v) {
		startActivity(Intents.followIntent());
	}

	private void onTabChanged(int oldIndex, int newIndex) {
		// newIndex goes straight to selectTab, which treats 1 as the new tab and any other value
		// as popular, while createFeedRequest builds requests only for 1 and 2.
		selectTab(newIndex);
	}

	private void onViewRecycled(View view) {
		// Called by the list when a view leaves the screen for reuse.
		try {
			ClipCellView cellView = (ClipCellView) view;
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Reset playback.
				cellView.resetPlayback();

			} else {
				// Check view position to ensure accuracy.
				// If the RecyclerListener is called with a
				// view active for the current scroll position,
				// the active clip settings should be retained.
				int viewPosition = (int) cellView.getTag()
						+ listView.getHeaderViewsCount();
				// The cell's tag is its adapter position, so adding the header count gives its
				// list position. Example: tag 4 with one header is list position 5, which keeps
				// playing while positions 3 to 9 are visible.
				int firstVisible = Math.max(
						listView.getFirstVisiblePosition(), 0);
				int lastVisible = Math.max(
						listView.getLastVisiblePosition(), 0);
				// Skipped while the visible range is not yet laid out (first equals last), so
				// playback is not reset on a transient layout.
				if (lastVisible > firstVisible) {
					if (viewPosition < firstVisible ||
							viewPosition > lastVisible) {
						cellView.resetPlayback();
					}
				}
			}

		} catch (ClassCastException ignored) {
			// A non-cell view.
		}
	}

	private void showNewClipsText(String text) {
		newClipsButton.setText(text);
	}

	// ---------------------------------------------------------------------
	// Methods used by regular feeds
	// ---------------------------------------------------------------------

	private void startFeedLoad() {
		// The tab is captured for the callbacks so results go to the issuing tab.
		final int tab = currentTab;
		final FeedClipListFragment<T> self = this;
		Response.Listener<T> onSuccess =
				data -> self.onFeedLoaded(tab, data);
		Response.ErrorListener onError = e -> self.onFeedError(tab, e);

		if (tab == 1) {
			// The current* fields are reset along with the tab's own fields because a first load
			// always runs for the shown tab.
			newInitialized = currentInitialized = false;
			newLoaded = currentLoaded = false;
			if (newRequest != null){
				newRequest.cancel();
			}
			// Any earlier request for this tab is cancelled before it is replaced.
			newRequest = currentRequest =
					createFeedRequest(onSuccess, onError);
			// Clearing the URL keeps loadMore idle until the first page supplies a new one.
			newNextUrl = currentUrl = null;
			newCount = 0;
			newClips.clear();

			// Clean up new clip fetch
			cancelScheduledRefresh();
			hideNewClipsButton();
			// A zero timestamp also keeps postRefreshDelayed from posting until the first page
			// supplies a new baseline.
			newClipsTimestamp = 0;
			newClipCount = 0;
			lastShownCount = 0;

		} else {
			popularLoaded = false;
			popularInitialized = currentInitialized = false;
			currentLoaded = false;
			if (popularRequest != null){
				popularRequest.cancel();
			}
			popularRequest = currentRequest =
					createFeedRequest(onSuccess, onError);
			popularNextUrl = currentUrl = null;
			popularCount = 0;
			popularClips.clear();
		}

		lastFailureTime = 0;
		progressLayout.setVisibility(View.VISIBLE);
		// Notifying after the clear empties the shown list at once while the spinner is up.
		adapter.notifyDataSetChanged();

		// createFeedRequest returns null for any tab other than 1 or 2.
		if (currentRequest != null) {
			startRequest(currentRequest);
		} else {
			Log.wtf(logTag, "No data");
			showNoData();
		}
	}

	private void loadMore() {
		long now = System.currentTimeMillis();
		// Loads only when a next page exists and no request is running for this tab. After a
		// failure it waits retryMillis before retrying; a successful page resets lastFailureTime
		// to 0.
		if (currentUrl != null && currentRequest == null &&
				now - lastFailureTime > retryMillis) {
			// The tab is captured so a late response is applied to the tab that issued it, even
			// after a tab switch.
			final int tab = currentTab;
			// The footer is not selectable, and either callback removes it when this tab is still
			// shown.
			listView.addFooterView(loadingFooter, null, false);
			FeedClipListFragment<T> self = this;
			currentRequest = (ApiRequest<T>) (ApiRequest<?>)
					new ClipsUrlRequest(currentUrl,
							data -> self.onLoadMoreLoaded(tab, data),
							e -> self.onLoadMoreError(tab, e));
			// The request is also stored under its tab, so selectTab restores it as in flight
			// after a switch and no second page load starts.
			if (tab == 1) {
				newRequest = currentRequest;
			} else {
				popularRequest = currentRequest;
			}
			startRequest(currentRequest);
		}
	}

	private void selectTab(int index) {

		// Cells are paused before the switch so a preview from the old tab does not keep playing.
		pauseVisibleItems();
		currentTab = index;

		// Select the proper category based on index
		if (currentTab == 1) {
			// visibleClips aliases the tab's own list, so changes to newClips or popularClips
			// reach the adapter directly.
			visibleClips = newClips;
			currentInitialized = newInitialized;
			currentLoaded = newLoaded;
			currentRequest = newRequest;
			currentUrl = newNextUrl;

		} else {
			visibleClips = popularClips;
			currentInitialized = popularInitialized;
			currentLoaded = popularLoaded;
			currentRequest = popularRequest;
			currentUrl = popularNextUrl;
		}

		// Refresh stays off until the branches below find the tab has a result. completeRefresh
		// ends any refresh indicator left over from the old tab.
		listView.setRefreshEnabled(false);
		listView.completeRefresh();

		// Every status header and footer is detached here, then reattached according to the
		// selected tab's state.
		listView.removeHeaderView(noDataHeader);
		listView.removeHeaderView(noDataFooter);
		listView.removeFooterView(loadingFooter);
		listView.removeFooterView(endOfFeedView);
		progressLayout.setVisibility(View.GONE);
		// Notified after visibleClips is swapped, so the adapter redraws with the new tab's list.
		adapter.notifyDataSetChanged();

		// Request or show clips
		if (!currentInitialized) {
			// Uninitialized with a request in flight only shows progress. The callback finishes
			// the display when that tab is current.
			if (currentRequest == null) {
				startFeedLoad();

			} else {
				// Request in progress
				progressLayout.setVisibility(View.VISIBLE);
			}

		} else if (visibleClips.isEmpty()) {
			// A tab that finished with no clips, or with an error, shows a status header instead
			// of loading again.
			showNoData();

		} else {
			listView.setRefreshEnabled(true);
			showEndOfFeed();
		}
	}

	private void showNoData(){
		// Show no data header
		listView.removeHeaderView(noDataHeader);
		listView.removeHeaderView(noDataFooter);
		listView.removeFooterView(endOfFeedView);

		View header;
		// Loaded but empty shows the empty-feed footer with its link. Not loaded, as after an
		// error, shows the unable-to-load header. Both are removed first so only one is ever
		// attached.
		if (currentLoaded){
			header = noDataFooter;
		} else {
			header = noDataHeader;
		}

		// Added after the tab view, which was the first header, so the status view sits just below
		// the tabs.
		listView.addHeaderView(header, null, false);
		// Enabled so the user can pull to retry from an empty or failed tab.
		listView.setRefreshEnabled(true);
	}

	private void showEndOfFeed(){
		// The end of feed is shown only when the shown tab has no next-page URL.
		if ((currentTab == 1 && newNextUrl == null) ||
				(currentTab == 2 && popularNextUrl == null)){
			// The spacer is removed and re-added so it stays the last footer, below the
			// end-of-feed view.
			listView.removeFooterView(footerSpacer);
			listView.addFooterView(endOfFeedView);
			listView.addFooterView(footerSpacer);
		}
	}

	// ---------------------------------------------------------------------
	// Button management
	// ---------------------------------------------------------------------

	private void showNewClipsButton() {
		// The button shows only on the new tab, with unseen new clips, and only when position 2
		// and above is scrolled past.
		if (currentTab == 1 && newClipCount > 0 &&
				listView.getFirstVisiblePosition() >= 2) {
			// Text is set only when the count changed since it was last shown.
			if (newClipCount != lastShownCount) {
				String text;
				// A count from 2 to 20 uses the counted text. 1 or more than 20 uses the generic
				// text.
				if (newClipCount >= 2 && newClipCount <= 20) {
					text = getString(R.string.button_new_clips_count,
							newClipCount);
				} else {
					text = getString(R.string.button_new_clips);
				}
				// Recorded before posting, so repeated calls with the same count skip rebuilding
				// the text.
				lastShownCount = newClipCount;
				// The text change is posted to the button's queue, while the visibility change
				// below takes effect at once.
				newClipsButton.post(() -> showNewClipsText(text));
			}
			newClipsButton.setVisibility(View.VISIBLE);

		} else {
			newClipsButton.setVisibility(View.INVISIBLE);
		}
	}

	// ---------------------------------------------------------------------
	// Lifecycle
	// ---------------------------------------------------------------------

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);

		if (!visible){
			// Hiding pauses previews and stops polling, including any check already in flight.
			pauseVisibleItems();
			cancelScheduledRefresh();

		} else {
			// Returning to view applies a reload queued by a repost or channel change.
			if (resumed && needsRefresh){
				// May be resuming after a subscription change
				focusClip(focusedClip, false);
			}
		}

		postRefreshDelayed(0);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Monitor new clip preview playback
		MediaControllerCompat controller =
				mediaSessionManager.getController();
		if (controller != null) {
			// Registered here and removed in onStop, so playback changes arrive only while the
			// fragment is started.
			controller.registerCallback(playbackCallback);
		} else {
			Log.e(logTag, "No controller");
		}
		// Reset on start so a playback state left from before stop does not keep the button hidden
		// or block polling.
		playbackState = PlaybackStateCompat.STATE_NONE;
		pauseVisibleItems();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop monitoring new clip preview playback
		MediaControllerCompat controller =
				mediaSessionManager.getController();
		if (controller != null) {
			controller.unregisterCallback(playbackCallback);
		} else {
			Log.e(logTag, "No controller");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only up to maxSavedClips combined. Keys must match those read in onViewCreated.
		if (newClips.size() + popularClips.size() <= maxSavedClips) {
			outState.putParcelableArrayList("clips", newClips);
			outState.putInt("count", newCount);
			outState.putSerializable("url", newNextUrl);
			outState.putBoolean("initialized", newInitialized);
			outState.putBoolean("loaded", newLoaded);
			outState.putInt("count_3", newClipCount);
			outState.putLong("time", newClipsTimestamp);
			outState.putParcelableArrayList("clips_2", popularClips);
			outState.putInt("count_2", popularCount);
			outState.putSerializable("url_2", popularNextUrl);
			outState.putBoolean("initialized_2", popularInitialized);
			outState.putBoolean("loaded_2", popularLoaded);
			// False tells onViewCreated that the per-tab fields are present in the bundle.
			outState.putBoolean("reset", false);

		} else {
			// Too many clips held to be saved and restored.
			outState.putBoolean("reset", true);
		}

		// The tab is saved either way, so the same tab is shown after restore.
		outState.putInt("index", currentTab);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before postRefreshDelayed, which posts nothing unless this is true.
		resumed = true;

		if (isAdded() && needsRefresh){
			// May be resuming after a subscription change.
			focusClip(focusedClip, false);
		}

		postRefreshDelayed(0);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		// Polling and any in-flight check stop while paused, and onResume starts them again.
		cancelScheduledRefresh();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A tab view is always present.
		listView.addHeaderView(tabView, null, false);
		// The spacer is the first footer, and showEndOfFeed later keeps it last.
		listView.addFooterView(footerSpacer);

		// Headers and footers are added before the adapter is set, which older ListView versions
		// require.
		listView.setAdapter(adapter);
		listView.setRefreshEnabled(false);

		if (savedInstanceState != null) {
			// Restore new clips data, if any
			if (!savedInstanceState.getBoolean("reset")) {
				// Restored lists replace the field objects, so the selectTab call below is what
				// points visibleClips at them.
				newClips = savedInstanceState.getParcelableArrayList("clips");
				newCount = savedInstanceState.getInt("count");
				newNextUrl = (URL)
						savedInstanceState.getSerializable("url");
				newInitialized = savedInstanceState.getBoolean("initialized");
				newLoaded = savedInstanceState.getBoolean("loaded");
				newClipCount = savedInstanceState.getInt("count_3");
				newClipsTimestamp = savedInstanceState.getLong("time");
				popularClips = savedInstanceState.getParcelableArrayList("clips_2");
				popularCount = savedInstanceState.getInt("count_2");
				popularNextUrl = (URL)
						savedInstanceState.getSerializable("url_2");
				popularInitialized =
						savedInstanceState.getBoolean("initialized_2");
				popularLoaded = savedInstanceState.getBoolean("loaded_2");

			} // Else the new clips are too numerous to have
			// been saved, so reload on tab select.

			// Restore selection state
			currentTab = savedInstanceState.getInt("index");
			tabView.setCurrentTab(currentTab);
			selectTab(currentTab);

		} else if (currentTab == 0) {
			// Select new clips by default
			selectTab(1);

		} else {
			// Restore the previously selected tab
			tabView.setCurrentTab(currentTab);
			selectTab(currentTab);
		}

		// Listeners
		if (clipListener == null) {
			// Each listener is created once per view and removed in onDestroyView. The null checks
			// prevent a second registration.
			clipListener = new Clip.ClipListener() {
				@Override
				public void onClipDeleted(Clip clip) {
					// A deleted clip is removed from both lists by id, and the shown tab falls
					// back to a status header when its list empties.
					int count = newClips.size();
					for (int i = 0; i < count; ++i) {
						if (newClips.get(i).id.equals(clip.id)) {
							newClips.remove(i);

							if (currentTab == 1) {
								adapter.notifyDataSetChanged();

								if (newClips.size() == 0) {
									showNoData();
								}
							}
							// Stops after the first match. Removal shifts later indexes and
							// shortens the list below the captured count.
							break;
						}
					}

					count = popularClips.size();
					for (int i = 0; i < count; ++i) {
						if (popularClips.get(i).id.equals(clip.id)) {
							popularClips.remove(i);

							if (currentTab == 2) {
								adapter.notifyDataSetChanged();

								if (popularClips.size() == 0) {
									showNoData();
								}
							}
							break;
						}
					}
				}

				@Override
				public void onClipUpdated(Clip clip, boolean update) {
					// An update replaces the matching clip in place in each list, first match
					// only, and redraws only if that list is shown.
					int count = newClips.size();
					for (int i = 0; i < count; ++i) {
						if (newClips.get(i).id.equals(clip.id)) {
							newClips.set(i, clip);

							if (currentTab == 1) {
								adapter.notifyDataSetChanged();
							}
							break;
						}
					}

					count = popularClips.size();
					for (int i = 0; i < count; ++i) {
						if (popularClips.get(i).id.equals(clip.id)) {
							popularClips.set(i, clip);

							if (currentTab == 2) {
								adapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			};
			Clip.addListener(getActivity(),
					clipListener);
		}

		if (subscriptionListener == null){
			subscriptionListener = new Tag.FollowStateListener() {
				@Override
				public void onFollowChanged(boolean status){
					// Schedule feed refresh
					needsRefresh = true;
				}
			};
			Tag.addListener(getActivity(), subscriptionListener);
		}

		if (channelListener == null){
			channelListener = new Profile.FollowStateListener() {
				@Override
				public void onFollowChanged(boolean status){
					// Schedule feed refresh
					needsRefresh = true;
				}
			};
			Profile.addListener(getActivity(), channelListener);
		}

		if (channelUpdateListener == null){
			channelUpdateListener = new Profile.ProfileChangeListener() {
				@Override
				public void onProfileChanged(Profile profile){
					// Update the changed profile in the held clips.
					int count = newClips.size();
					Clip clip;
					boolean changed = false;
					for (int i = 0; i < count; ++i){
						clip = newClips.get(i);
						// Unlike deletion, every clip by that owner is replaced, and each list
						// notifies the adapter once if anything changed while it is shown.
						if (clip.owner.id == profile.id){
							newClips.set(i, clip.withOwner(profile));
							changed = true;
						}
					}

					if (currentTab == 1 && changed){
						adapter.notifyDataSetChanged();
					}

					count = popularClips.size();
					changed = false;
					for (int i = 0; i < count; ++i){
						clip = popularClips.get(i);
						if (clip.owner.id == profile.id){
							popularClips.set(i, clip.withOwner(profile));
							changed = true;
						}
					}

					if (currentTab == 2 && changed){
						adapter.notifyDataSetChanged();
					}
				}
			};
			Profile.addListener(getActivity(),
					channelUpdateListener);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Load threshold: when we are this far away from the bottom of the
		// visible list, load more clips.
		Resources resources = getResources();
		pageSize = resources.getInteger(R.integer.list_page_size);
		loadThreshold = resources.getInteger(R.integer.list_page_load_threshold);
		retryMillis = resources.getInteger(R.integer.list_page_retry_millis);
		newClipButtonSlop = resources.getDimensionPixelSize(R.dimen.new_clip_button_scroll_slop);
		maxSavedClips = resources.getInteger(R.integer.clip_list_saved_instance_max);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On the main looper so checkNewClips and its view updates run on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		FeedClipListFragment<T> self = this;
		// A single runnable instance, so removeCallbacks in cancelScheduledRefresh matches what
		// postRefreshDelayed posted.
		newClipsRunnable = self::checkNewClips;
	}

	/**
	 * Focus a clip already in hand.
	 * @param clip    the clip to focus.
	 * @param refresh true to select the new clips tab.
	 */
	public void focusClip(Clip clip, boolean refresh){
		// Cleared first, so later resumes do not reload again unless another follow change sets
		// the flag.
		needsRefresh = false;
		// Retain the clip for insertion at the top of the new clips.
		focusedClip = clip;

		// Clear all existing data
		if (newRequest != null) {
			newRequest.cancel();
			newRequest = null;
		}

		// Both tabs are reset, so the tab not selected starts a fresh load when it is next shown.
		newClips.clear();
		newInitialized = false;
		newLoaded = false;
		newNextUrl = null;
		newCount = 0;

		if (popularRequest != null) {
			popularRequest.cancel();
			popularRequest = null;
		}

		popularClips.clear();
		popularInitialized = false;
		popularLoaded = false;
		popularNextUrl = null;
		popularCount = 0;

		// Reset general data tracking.
		currentRequest = null;
		// visibleClips is one of the two lists already cleared, so this clear has no further
		// effect on the data.
		visibleClips.clear();
		currentInitialized = false;
		currentLoaded = false;
		currentUrl = null;

		// Clean up new clip fetch
		cancelScheduledRefresh();
		hideNewClipsButton();
		newClipsTimestamp = 0;
		newClipCount = 0;
		lastShownCount = 0;

		// When refreshing, select the new clips tab.
		// Otherwise, leave the current tab in place.
		int tabIndex = refresh ? 1 : currentTab;
		tabView.setCurrentTab(tabIndex);
		// selectTab finds the tab uninitialized with no request and starts a fresh first load. On
		// tab 1 that load reinserts focusedClip at the top.
		selectTab(tabIndex);
	}

	// ---------------------------------------------------------------------
	// View creation
	// ---------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Builds the status headers, footers and overlay button here. onViewCreated attaches only
		// the tab view and spacer, and the rest are attached as each tab's state requires.
		FrameLayout view = (FrameLayout)inflater.inflate(
				R.layout.fragment_clip_list, container, false);

		listView = (RefreshingListView)
				view.findViewById(android.R.id.list);
		progressLayout = (FrameLayout)
				view.findViewById(R.id.layout_progress);
		noDataHeader = (FrameLayout) inflater.inflate(
				R.layout.list_header_no_data, listView, false);
		noDataHeader.setBackgroundResource(R.color.background);
		noDataFooter = (RobotoTextView)inflater.inflate(
				R.layout.list_footer_no_data_feed, listView, false);
		tabView = new RkTabView(getActivity());

		loadingFooter = (FrameLayout)inflater.inflate(
				R.layout.list_item_progress, listView, false);
		endOfFeedView =
				(RobotoTextView)inflater.inflate(
						R.layout.list_footer_end_of_feed, listView, false);
		footerSpacer = new View(getActivity());

		// Inflated against the root for its layout params, then added to it so the button overlays
		// the list.
		newClipsButton = (RobotoTextView)inflater.inflate(
				R.layout.button_new_clips, view, false);
		view.addView(newClipsButton);
		newClipsButton.setOnClickListener(this::onNewClipsButtonClick);

		// Alter the no data header text.
		((RobotoTextView)noDataHeader.findViewById(R.id.text_try_again))
				.setText(R.string.alert_unable_to_load);

		SpannableStringBuilder message = new SpannableStringBuilder();
		message.append(getString(R.string.button_empty_feed_start));
		int len = message.length();
		message.append(getString(R.string.button_empty_feed_end));
		// Only the second string is clickable. The movement method below is needed for the span to
		// receive clicks.
		message.setSpan(new EmptyFeedLinkSpan(),
				len, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		noDataFooter.setMovementMethod(LinkMovementMethod.getInstance());
		noDataFooter.setText(message);

		endOfFeedView.setOnClickListener(this::onEndOfFeedClick);

		tabView.setTabs(getResources().getStringArray(
				R.array.array_tab_tabbed_clips));
		tabView.setOnTabChangedListener(this::onTabChanged);
		listView.setOnRefreshRequestListener(new RefreshListener());
		listView.setRecyclerListener(this::onViewRecycled);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int state) {

				// Kept for onViewRecycled, showNewClipsButton and the playback callback, which act
				// differently while the list is idle.
				scrollState = state;

				// Resume checking for new clips once scrolling stops.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& (!refreshScheduled) && currentRequest == null
						&& listView != null && (playbackState ==
						PlaybackStateCompat.STATE_NONE ||
						playbackState == PlaybackStateCompat.STATE_ERROR ||
						playbackState == PlaybackStateCompat.STATE_STOPPED)){
					postRefreshDelayed(0);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisible,
								 int visibleCount, int totalCount) {

				// Show or hide the new clip button depending on the scroll
				// direction.
				if (currentTab == 1) {
					// Direction is judged from the first child's position and top offset, compared
					// with the values saved on the previous call.
					View topView = listView.getChildAt(0);

					if (topView != null) {
						// Seeing the top of the list counts as having seen the new clips.
						if (firstVisible < 2) {
							newClipCount = 0;
						}
						int top = topView.getTop();

						if (firstVisible > lastFirstVisible ||
								(firstVisible == lastFirstVisible &&
										top < lastFirstTop - newClipButtonSlop)) {
							// Scrolling down, so hide button. Note that a small amount of slop is
							// added to the test in order to prevent jittering when scrolling
							// slowly.
							lastFirstTop = top;
							hideNewClipsButton();

						} else if (firstVisible < lastFirstVisible ||
								(firstVisible == lastFirstVisible &&
										top > lastFirstTop + newClipButtonSlop)) {
							// Scrolling up, so show the button (if allowed).
							if (playbackState == PlaybackStateCompat.STATE_NONE ||
									playbackState == PlaybackStateCompat.STATE_ERROR ||
									playbackState == PlaybackStateCompat.STATE_STOPPED) {
								lastFirstTop = top;
								showNewClipsButton();
							}
						}
						// Saved on every call, while lastFirstTop changes only when a direction is
						// decided, so small moves add up past the slop. Example: with slop 10 and
						// a saved top of 0, moving to -4 and then to -12 hides the button on the
						// second call.
						lastFirstVisible = firstVisible;

					} else {
						// With no children, the next scroll is compared against MAX_VALUE. It then
						// counts as scrolling up, so the button may be shown.
						lastFirstVisible = Integer.MAX_VALUE;
						lastFirstTop = 0;
					}
				}
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (clipListener != null){
			// Listeners added through Clip, Tag and Profile are removed through the Broadcaster.
			Broadcaster.getInstance(requireContext()).unregisterReceiver(clipListener);
			// Set to null so onViewCreated registers a fresh listener for the next view.
			clipListener = null;
		}

		if (subscriptionListener != null){
			Broadcaster.getInstance(
					requireContext()).unregisterReceiver(subscriptionListener);
			subscriptionListener = null;
		}

		if (channelListener != null){
			Broadcaster.getInstance(requireContext()).unregisterReceiver(channelListener);
			channelListener = null;
		}

		if (channelUpdateListener != null){
			Broadcaster.getInstance(requireContext()).unregisterReceiver(channelUpdateListener);
			channelUpdateListener = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Reset new clip display tracker to avoid displaying stale new clips count.
		lastShownCount = 0;
	}

	// ---------------------------------------------------------------------
	// Inner classes
	// ---------------------------------------------------------------------

	private class EmptyFeedLinkSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			startActivity(Intents.followIntent());
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Overriding without calling super sets only the color, so the link is drawn without
			// the default underline.
			ds.setColor(ContextCompat.getColor(getContext(), R.color.teal_1));
		}
	}

	private class PlaybackCallback extends MediaControllerCompat.Callback {

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			// Kept for onScroll and onScrollStateChanged, which show the button or resume polling
			// only in the none, error or stopped states.
			playbackState = state.getState();

			if (currentTab == 1) {

				// Don't show the new clips button while playback is active.
				if (playbackState == PlaybackStateCompat.STATE_BUFFERING ||
						playbackState == PlaybackStateCompat.STATE_PLAYING ||
						playbackState == PlaybackStateCompat.STATE_PAUSED) {
					// Buffering, playing and paused all stop polling. Polling is posted again when
					// scrolling goes idle with playback stopped, or on resume or becoming visible.
					cancelScheduledRefresh();
					hideNewClipsButton();

				} else if (scrollState ==
						AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					showNewClipsButton();
				}
			}
		}
	}

	private class RefreshListener
			implements RefreshingListView.OnRefreshRequestListener {

		private void onRefreshLoaded(int tab, final ClipPage data) {
			PageInfo info;

			// Unlike the first load, a pull-to-refresh replaces the list, so it is cleared here.
			if (tab == 1) {
				newRequest = null;
				newInitialized = true;
				newLoaded = true;
				// The unseen count and the button text start over along with the refreshed list.
				newClipCount = 0;
				lastShownCount = 0;
				info = data.pageInfo;
				newNextUrl = info.nextUrl;
				newCount = info.count;
				newClips.clear();

				// Get clips and timestamp
				TimestampedFeedResult timestampedData =
						(TimestampedFeedResult) data;
				newClips.addAll(timestampedData.clips);
				newClipsTimestamp = timestampedData.timestamp;
				insertFocusedClip();
				// Polling restarts from the refreshed timestamp, after onRefresh cancelled it.
				scheduleRefresh();

			} else {
				popularRequest = null;
				popularLoaded = true;
				popularInitialized = true;
				info = data.pageInfo;
				popularNextUrl = info.nextUrl;
				popularCount = info.count;
				popularClips.clear();
				popularClips.addAll(data.clips);
			}

			if (currentTab == tab) {
				currentRequest = null;
				currentInitialized = true;
				currentLoaded = true;
				currentUrl = data.pageInfo.nextUrl;

				// Ends the refresh indicator started by the pull gesture.
				listView.completeRefresh();
				adapter.notifyDataSetChanged();

				if (data.clips.size() > 0){
					// Status headers from an earlier empty or failed state are dropped once clips
					// arrive.
					listView.removeHeaderView(noDataHeader);
					listView.removeHeaderView(noDataFooter);
					showEndOfFeed();

				} else {
					showNoData();
				}
			}
		}

		private void onRefreshError(int tab, VolleyError e) {

			Log.e(logTag, "Error getting clips", e);

			if (tab == 1) {
				newRequest = null;
				newInitialized = true;
				// Restarts the polling that onRefresh cancelled. It uses the earlier timestamp,
				// which is still set.
				scheduleRefresh();
			} else {
				popularRequest = null;
				popularInitialized = true;
			}

			if (currentTab == tab){
				currentRequest = null;
				currentInitialized = true;
				listView.completeRefresh();

				// An existing list stays visible and only a toast is shown. Without loaded data
				// the unable-to-load header appears.
				if (currentLoaded){
					AppUtils.showShortToast(R.string.toast_load_clips_failed);
				} else {
					showNoData();
				}
			}
		}

		@Override
		public void onRefresh() {
			// The tab is captured so the callbacks update the tab that was refreshed, even after a
			// switch.
			final int tab = currentTab;
			pauseVisibleItems();
			final RefreshListener self = this;
			Response.Listener<T> onSuccess =
					data -> self.onRefreshLoaded(tab, data);
			Response.ErrorListener onError =
					e -> self.onRefreshError(tab, e);

			// Hide the request indicator.
			listView.removeFooterView(loadingFooter);
			listView.removeFooterView(endOfFeedView);

			if (tab == 1) {
				if (newRequest != null) {
					newRequest.cancel();
				}

				// Unlike startFeedLoad, the old clips and flags stay until the result arrives, so
				// the current list remains on screen during the refresh.
				currentRequest = newRequest =
						createFeedRequest(onSuccess, onError);
				// Polling is stopped while the new tab reloads and restarted by the refresh
				// callbacks.
				cancelScheduledRefresh();
				hideNewClipsButton();

			} else {
				if (popularRequest != null){
					popularRequest.cancel();
				}

				currentRequest = popularRequest =
						createFeedRequest(onSuccess, onError);
			}

			if (currentRequest != null) {
				startRequest(currentRequest);

			} else {
				Log.e(logTag, "No data");
				// Ends the pull gesture at once, since no request will complete it.
				listView.completeRefresh();
				AppUtils.showShortToast(R.string.toast_load_clips_failed);
			}
		}

	}

	private class ClipAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads whichever list selectTab last assigned to visibleClips.
			return visibleClips.size();
		}

		@Override
		public Object getItem(int position) {
			Object ret = null;
			// Out-of-range positions log an error and yield null.
			if (position >= 0 && position < visibleClips.size()) {
				ret = visibleClips.get(position);
			} else {
				Log.e(logTag, "Bad position");
			}
			return ret;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change whenever clips are prepended.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClipCellView view;
			// Only a recycled ClipCellView is reused, and any other view is replaced with a new
			// cell.
			if (convertView instanceof ClipCellView) {
				view = (ClipCellView)convertView;
			} else {
				view = new ClipCellView(parent.getContext());
			}

			view.setClip((Clip) getItem(position));
			// Read back by onViewRecycled to find this cell's list position.
			view.setTag(position);
			// Example: with 50 clips and a threshold of 5, binding positions 45 to 49 calls
			// loadMore. The guards in loadMore keep this to one request at a time.
			if (position >= getCount() - loadThreshold) {
				// Near the end, load more content.
				loadMore();
			}

			return view;
		}
	}
}
