/*
 * Shows a user's profile header above a paged, pull-to-refresh list of clips with two tabs: clips
 * the user posted and clips the user voted for. Each tab keeps its own list, next-page URL, server
 * count, in-flight request and initialized/loaded flags. setTab copies the selected tab's values
 * into the current* fields, which the adapter and the paging code read. Every request captures the
 * tab it was issued for, so its callback updates that tab's state and touches the list view only
 * if that tab is still selected. The adapter calls loadMoreClips as the list nears its end, and
 * broadcast listeners registered in onActivityCreated and removed in onDestroyView patch clips,
 * profile and tags in place.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.AppUtils;
import app.clip.Services;
import app.clip.ui.ClipCellView;

import api.request.ApiRequest;
import api.request.ClipsUrlRequest;
import api.request.FollowRequest;
import api.request.ProfileClipsRequest;
import api.request.ProfileByIdRequest;
import api.request.ProfileVotesRequest;
import api.request.UnfollowRequest;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Clip;
import model.ClipDetails;
import model.Profile;
import model.Tag;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import result.ClipPage;

import java.net.URL;
import java.util.ArrayList;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.activity.EditProfileActivity;
import tv.obdaria.android.view.CircularNetworkImageView;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkTabView;

public final class ProfileFragment extends BaseListFragment {

	/**
	 * Next-page URL of the clips tab, taken from the last page received; null until the first page
	 * arrives, and a null value stops loadMoreClips for that tab.
	 */
	private URL clipsUrl;
	private URL votesUrl;
	/**
	 * Copy of the selected tab's next-page URL, kept in step by setTab and by the page callbacks.
	 */
	private URL currentUrl;
	
	/**
	 * Last state reported by the list's scroll listener; onClipRecycled uses it to decide whether
	 * a recycled cell must stop playing.
	 */
	private int scrollState;

	/**
	 * In-flight request of the clips tab, whether first page, refresh or next page; while it is
	 * non-null, setTab starts no first load and loadMoreClips starts no page.
	 */
	private ApiRequest<?> clipsRequest;

	/**
	 * Pending follow or unfollow request; toggleFollow ignores clicks while it is non-null.
	 */
	private ApiRequest<?> followRequest;

	private CircularNetworkImageView avatarView;

	private ImageView verifiedIcon;

	private TextView playsText;

	private TextView clipsCountText;

	private TextView sharesText;

	private TextView followButton;

	private TextView nameText;

	private TextView usernameText;

	/**
	 * Text inside noDataHeader; showNoData sets it to an empty-tab message or a load-failure
	 * message.
	 */
	private TextView tryAgainText;

	private RkTabView tabView;

	private RefreshingListView listView;

	/**
	 * Progress row added at the bottom of the list while a page loads and removed when the load
	 * ends or fails.
	 */
	private FrameLayout footerView;

	/**
	 * Header row shown when the selected tab has no clips or failed to load its first page.
	 */
	private FrameLayout noDataHeader;

	private RelativeLayout headerView;

	/**
	 * Wall-clock milliseconds of the last failed next-page load on the selected tab; 0 means no
	 * recent failure. loadMoreClips waits retryMillis after it.
	 */
	private long lastLoadFailTime;

	/**
	 * Page size read in onAttach; onMorePageLoaded also uses it to judge whether a growth in the
	 * server count fits within one page.
	 */
	private int pageSize;

	/**
	 * How many items before the end of the list getView starts loading the next page.
	 */
	private int loadThreshold;

	private long retryMillis;

	private ApiRequest<?> votesRequest;

	/**
	 * Request of the selected tab; always one of clipsRequest or votesRequest, or null.
	 */
	private ApiRequest<?> currentRequest;

	/**
	 * 0 until setTab first runs, then TAB_CLIPS or TAB_VOTES. onActivityCreated treats a nonzero
	 * value as state kept on this instance.
	 */
	private int tabIndex;

	/**
	 * True once the selected tab's first load has finished, whether it succeeded or failed.
	 */
	private boolean currentInitialized;

	/**
	 * True only once a page has arrived successfully; showNoData picks the empty-tab text over the
	 * failure text from it.
	 */
	private boolean currentLoaded;

	/**
	 * Refers to the same list object as clips or votedClips, not a copy, so changes to the tab lists
	 * show through the adapter. It must be rebound by setTab whenever clips or votedClips is replaced.
	 */
	private ArrayList<Clip> currentClips;

	/**
	 * Set when a clip the current user voted for loses that vote; the votes tab is then reloaded
	 * from scratch the next time it is shown or the fragment resumes on it.
	 */
	private boolean votesReloadPending;

	/**
	 * Set when a voted clip is prepended to votedClips; the votes tab then scrolls to the top so it is
	 * visible.
	 */
	private boolean votesScrollPending;

	/**
	 * Set by addClip; the clips tab scrolls to the top the next time it is selected while the
	 * fragment is resumed.
	 */
	private boolean clipsScrollPending;

	/**
	 * True between onResume and onPause; deferred reloads and scrolls wait for it.
	 */
	private boolean resumed;

	/**
	 * Null until arguments, saved state, setProfile or a profile load supply it; bindProfile,
	 * toggleFollow, addClip and the follow listeners do nothing with it while null.
	 */
	private Profile profile;

	/**
	 * 0 until set from arguments, setProfile or setUserId; setTab starts a first load only when it
	 * is positive.
	 */
	private int userId;

	/**
	 * True when userId equals the signed-in account's id; turns the follow button into an edit
	 * button and enables tracking of the user's own votes.
	 */
	private boolean currentUser;

	/**
	 * Each broadcast listener is null while unregistered; onActivityCreated creates and registers
	 * one only when it is null, and onDestroyView unregisters and nulls it again.
	 */
	private Clip.ClipListener clipListener;

	private boolean initialized;

	private boolean loaded;

	/**
	 * Total reported by the server for the clips tab; later pages compare their total with it to
	 * skip clips they repeat.
	 */
	private int count;

	private boolean votesInitialized;

	private boolean votesLoaded;

	/**
	 * Total reported by the server for the votes tab, used the same way as count.
	 */
	private int votesCount;

	/**
	 * Created once in the constructor and kept across view recreation; it always reads
	 * currentClips.
	 */
	private final ClipAdapter adapter;

	private ArrayList<Clip> clips;

	private ArrayList<Clip> votedClips;

	private Profile.ProfileChangeListener profileListener;
	/**
	 * Largest combined size of both lists that onSaveInstanceState stores; above it the lists are
	 * dropped and reloaded after restore.
	 */
	private int savedClipsMax;

	private Profile.FollowStateListener followListener;

	private Tag.TagChangeListener tagListener;
	private static final String TAG = AppUtils.buildLogTag(ProfileFragment.class);

	// Tab indices of the profile tab view
	private static final int TAB_CLIPS = 1;
	private static final int TAB_VOTES = 2;

	private Tag.FollowStateListener tagFollowListener;
	
	/**
	 * Starts with empty lists and both tabs unloaded; tabIndex 0 marks that no tab has been
	 * selected yet.
	 */
	public ProfileFragment() {
		userId = 0;
		currentUser = false;
		
		votesReloadPending = false;
		votesScrollPending = false;
		clipsScrollPending = false;
		
		clips = new ArrayList<>(0);
		initialized = false;
		loaded = false;
		count = 0;
		
		votedClips = new ArrayList<>(0);
		votesInitialized = false;
		votesLoaded = false;
		votesCount = 0;
		
		adapter = new ClipAdapter();
		
		tabIndex = 0;
		currentClips = new ArrayList<>(0);
		currentInitialized = false;
		currentLoaded = false;
		
		resumed = false;
		lastLoadFailTime = 0;
		
		scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}
	
	/**
	 * Builds a first-page request for the tab in tabIndex, not for a parameter, sized to pageSize;
	 * the votes tab asks for vote value 1. With no tab selected it logs and returns null, which
	 * loadClips turns into the no-data header and a refresh turns into a toast.
	 */
	private ApiRequest<?> createRequest(Response.Listener<ClipPage<Clip>> successListener, Response.ErrorListener errorListener) {
		ApiRequest<?> request = null;
		
		if (tabIndex == TAB_CLIPS) {
			request = new ProfileClipsRequest(userId, successListener, errorListener, (BaseActivity)getActivity());
		} else if (tabIndex == TAB_VOTES) {
			ProfileVotesRequest voteRequest = new ProfileVotesRequest(userId, successListener, errorListener, (BaseActivity)getActivity());
			voteRequest.setVote(1);
			request = voteRequest;
		} else {
			Log.wtf(TAG, "No source");
		}
		
		if (request != null) {
			request.setPageSize(pageSize);		
		}
		
		return request;
	}
	
	/**
	 * Runs a deferred full reload of the votes tab only on the current user's own profile, while
	 * resumed, attached and showing the votes tab; otherwise the flag stays set for setTab or a
	 * later call.
	 */
	private void reloadVotesIfPending() {
		if (currentUser && resumed && isAdded() && votesReloadPending) {
			if (tabIndex == TAB_VOTES) {
				loadClips();
				
				votesReloadPending = false;
			}
		}
	}
	
	/**
	 * Scrolls the selected tab to the top when it has a pending scroll, under the same conditions
	 * as the deferred reload; the other tab's flag stays set.
	 */
	private void refreshIfEditedTabs() {
		if (currentUser && resumed && isAdded()) {
			if (clipsScrollPending && tabIndex == TAB_CLIPS) {
				clipsScrollPending = false;
				scrollToTop();
			}
			
			if (votesScrollPending && tabIndex == TAB_VOTES) {
				votesScrollPending = false;
				scrollToTop();
			}
		}
	}
	
	/**
	 * Handles a first page for the tab the request was issued for. That tab's fields always
	 * update, since the user may have switched tabs while it was in flight; the shared current*
	 * fields and the list view change only when that tab is still selected. Clips are appended to
	 * the list loadClips cleared. An empty page shows the no-data header with the empty-tab text,
	 * since currentLoaded is now true.
	 */
	private void onPageLoaded(final int tab, final ClipPage<Clip> page) {
		if (tab == TAB_CLIPS) {
			clipsRequest = null;
			initialized = true;
			loaded = true;
			clipsUrl = page.pageInfo.nextUrl;
			count = page.pageInfo.count;
			clips.addAll(page.clips);
		} else {
			votesRequest = null;
			votesInitialized = true;
			votesLoaded = true;
			votesUrl = page.pageInfo.nextUrl;
			votesCount = page.pageInfo.count;
			votedClips.addAll(page.clips);
		}
		
		if (tabIndex == tab) {
			currentRequest = null;
			currentInitialized = true;
			currentLoaded = true;
			currentUrl = page.pageInfo.nextUrl;
			
			// Removes the progress row loadClips added.
			listView.removeFooterView(footerView);
			
			if (page.clips.size() > 0) {
				adapter.notifyDataSetChanged();
				listView.setRefreshEnabled(true);
			} else {
				showNoData();
			}
		}
	}
	
	/**
	 * Marks the tab initialized but not loaded, so setTab does not retry it on its own and
	 * showNoData shows the unable-to-load text; pulling to refresh retries it.
	 */
	private void onPageError(int tab, VolleyError error) {		
		Log.e(TAG, "Error getting clips", error);
		
		if (tab == TAB_CLIPS) {
			clipsRequest = null;
			initialized = true;
		} else {
			votesRequest = null;
			votesInitialized = true;
		}
		
		if (tabIndex == tab) {
			currentRequest = null;
			currentInitialized = true;
			
			listView.removeFooterView(footerView);
			
			showNoData();	
		}		
	}
	
	/**
	 * Appends a next page to the tab it was requested for, keeping the next URL in step, and
	 * clears the failure time so further pages can load at once.
	 */
	private void onMorePageLoaded(int tab, ClipPage<Clip> page) {			
		int offset = 0;
		
		if (tab == TAB_CLIPS) {
			clipsRequest = null;
			clipsUrl = page.pageInfo.nextUrl;

			// A larger total means clips were added ahead of the list, pushing loaded ones into
			// this page; the first offset clips are skipped as repeats. Example with pageSize 20:
			// count 40, page reports 42, so offset 2, the last 18 clips are added and count
			// becomes 42. Growth past pageSize, 40 to 65, skips the whole 20-clip page and sets
			// count to 60; the next page then skips 5 and sets 65. A smaller total leaves offset 0
			// and count unchanged.
			if (page.pageInfo.count > count) {
				offset = page.pageInfo.count - count;

				if (offset > pageSize) {
					offset = page.clips.size();
					count += offset;
				} else {
					count = page.pageInfo.count;
				}
			}

			clips.addAll(page.clips.subList(offset, page.clips.size()));
		} else {
			votesRequest = null;
			votesUrl = page.pageInfo.nextUrl;

			if (page.pageInfo.count > votesCount) {
				offset = page.pageInfo.count - votesCount;

				if (offset > pageSize) {
					offset = page.clips.size();
					votesCount += offset;
				} else {
					votesCount = page.pageInfo.count;
				}
			}

			votedClips.addAll(page.clips.subList(offset, page.clips.size()));
		}
		
		if (tabIndex == tab) {		
			currentRequest = null;
			currentUrl = page.pageInfo.nextUrl;
			
			listView.removeFooterView(footerView);
			
			lastLoadFailTime = 0;
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Keeps the list and the next URL so the same page is asked for again, but records the failure
	 * time, which makes loadMoreClips wait retryMillis before retrying.
	 */
	private void onMorePageError(int tab, VolleyError error) {
		Log.e(TAG, "Error getting clips", error);
		
		if (tab == TAB_CLIPS) {
			clipsRequest = null;
		} else {
			votesRequest = null;
		}
		
		if (tabIndex == tab) {
			currentRequest = null;

			listView.removeFooterView(footerView);
			
			lastLoadFailTime = System.currentTimeMillis();
			
			AppUtils.showShortToast(R.string.toast_load_clips_failed);
		}
	}
	
	/**
	 * Replaces the profile with the server copy, refreshes the header and calls save on it.
	 */
	private void onProfileLoaded(Profile profile) {	
		this.profile = profile;
		
		bindProfile();
		
		this.profile.save();
	}
	
	/**
	 * Toasts only when there is no profile to show; a header already bound from arguments or saved
	 * state stays as it was.
	 */
	private void onProfileError(VolleyError error) {	
		Log.e(TAG, "Error getting profile", error);
		
		if (profile == null) {
			AppUtils.showToastAt(R.string.toast_load_profile_failed, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, (int)getResources().getDimension(R.dimen.toast_top_margin));
		}
	}
	
	private void onTabChanged(int oldIndex, int index) {	
		setTab(index);
	}

	/**
	 * On the user's own profile the button opens the edit screen; on others it toggles following.
	 */
	private void onFollowClick(View view) {
		if (currentUser) {
			Intent intent = new Intent(getActivity(), EditProfileActivity.class);
			
			startActivity(intent);
		} else {
			toggleFollow();
		}
	}
	
	/**
	 * Stops playback in a cell the list recycles. While scrolling, every recycled cell is reset.
	 * When idle, the tag set in getView holds the adapter index; adding the header count gives the
	 * list position, and the cell is reset only if it lies outside the visible range. Example with
	 * 2 header views: index 3 is position 5; visible 2 to 6 keeps it playing, visible 6 to 10
	 * resets it. When the last visible position does not exceed the first, nothing is reset.
	 */
	private void onClipRecycled(View view) {
		try {
			ClipCellView clipView = (ClipCellView)view;
			
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				clipView.resetPlayback();
			} else {
				int itemIndex = (int)clipView.getTag();
				int itemPosition = itemIndex + listView.getHeaderViewsCount();

				int firstVisiblePosition = Math.max(listView.getFirstVisiblePosition(), 0);
				int lastVisiblePosition = Math.max(listView.getLastVisiblePosition(), 0);

				if ((lastVisiblePosition > firstVisiblePosition) && (itemPosition < firstVisiblePosition || itemPosition > lastVisiblePosition)) {
					clipView.resetPlayback();
				}
			}
		} catch (ClassCastException ex) {
			// Not a clip cell
		}
	}
	
	/**
	 * toggleFollow had set the button to not-following before sending; this puts it back to
	 * following.
	 */
	private void onUnfollowError(VolleyError error) {
		Log.e(TAG, "Error unfollowing user", error);
		
		followRequest = null;
		
		AppUtils.showToast(RkApplication.getInstance().getString(R.string.toast_unfollow_failed, profile.name));

		setFollowState(true);
	}
	
	/**
	 * toggleFollow uses this as the success callback of the follow request. It flips the profile's
	 * follow state; going through setProfile also rebinds the header and starts a profile reload.
	 */
	private void onUnfollowed(Void v) {
		followRequest = null;

		setProfile(profile.withToggledFollow());
		
		profile.save();
		
		Profile.broadcastFollowChange(true);
	}
	
	/**
	 * toggleFollow had set the button to following before sending; this puts it back to
	 * not-following.
	 */
	private void onFollowError(VolleyError error) {
		Log.e(TAG, "Error following user", error);
		
		followRequest = null;
		
		AppUtils.showToast(RkApplication.getInstance().getString(R.string.toast_follow_failed, profile.name));
		
		setFollowState(false);
	}
	
	/**
	 * toggleFollow uses this as the success callback of the unfollow request; it works like
	 * onUnfollowed but broadcasts false.
	 */
	private void onFollowed(Void v) {
		followRequest = null;
		
		setProfile(profile.withToggledFollow());
		
		profile.save();
		
		Profile.broadcastFollowChange(false);
	}

	/**
	 * Pull-to-refresh handler: reloads the first page of the tab that was selected when the
	 * gesture started and replaces that tab's list only when the page arrives, so old clips stay
	 * visible meanwhile.
	 */
	private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {

		/**
		 * Clears and refills the tab's list in one step, ends the refresh gesture, and drops the
		 * no-data header when the page has clips.
		 */
		private void handlePageLoaded(int tab, ClipPage<Clip> page) {
			if (tab == TAB_CLIPS) {
				clipsRequest = null;
				initialized = true;
				loaded = true;
				clipsUrl = page.pageInfo.nextUrl;
				count = page.pageInfo.count;
				clips.clear();
				clips.addAll(page.clips);
			} else {
				votesRequest = null;
				votesInitialized = true;
				votesLoaded = true;
				votesUrl = page.pageInfo.nextUrl;
				votesCount = page.pageInfo.count;
				votedClips.clear();
				votedClips.addAll(page.clips);
			}

			if (tabIndex == tab) {
				currentRequest = null;
				currentInitialized = true;
				currentLoaded = true;
				currentUrl = page.pageInfo.nextUrl;

				listView.completeRefresh();

				adapter.notifyDataSetChanged();

				if (page.clips.size() > 0) {
					listView.removeHeaderView(noDataHeader);
				} else {
					showNoData();
				}
			}
		}

		/**
		 * Whether the tab had data is read from currentLoaded, which a refresh never resets: with
		 * data the clips stay and a toast reports the failure, without it the unable-to-load
		 * header shows.
		 */
		private void handlePageError(int tab, VolleyError error) {
			Log.e(TAG, "Error getting clips", error);

			if (tab == TAB_CLIPS) {
				clipsRequest = null;
				initialized = true;
			} else {
				votesRequest = null;
				votesInitialized = true;
			}

			if (tabIndex == tab) {
				currentRequest = null;
				currentInitialized = true;

				listView.completeRefresh();
				
				if (currentLoaded) {
					AppUtils.showShortToast(R.string.toast_load_clips_failed);
				} else {
					showNoData();
				}
			}
		}

		@Override
		public void onRefresh() {
			// Captured so the callbacks update the tab that was refreshed even if the user
			// switches tabs before they run.
			final int tab = tabIndex;

			// Visible cells are about to be rebound, so their playback stops first.
			stopClipPlayback();

			Response.Listener<ClipPage<Clip>> successListener = page -> RefreshListener.this.handlePageLoaded(tab, page);
			Response.ErrorListener errorListener = error -> RefreshListener.this.handlePageError(tab, error);

			// Any next-page request is cancelled below, so its progress row goes too.
			listView.removeFooterView(footerView);

			if (tab == TAB_CLIPS) {
				if (clipsRequest != null) {
					clipsRequest.cancel();
				}

				currentRequest = clipsRequest = createRequest(successListener, errorListener);
			} else {
				if (votesRequest != null) {
					votesRequest.cancel();
				}

				currentRequest = votesRequest = createRequest(successListener, errorListener);

				// A refresh of the votes tab takes the place of any deferred reload or scroll.
				votesReloadPending = false;
				votesScrollPending = false;
			}

			// A null request happens when no tab is selected; the gesture is ended so the list
			// does not stay in its refreshing state.
			if (currentRequest != null) {
				startRequest(currentRequest);
			} else {
				Log.e(TAG, "No data");

				listView.completeRefresh();

				AppUtils.showShortToast(R.string.toast_load_clips_failed);
			}

			// The profile header is fetched again with every refresh.
			loadProfile();
		}
	}

	/**
	 * Clears the selected tab and loads its first page from scratch, cancelling whatever request
	 * the tab had, next-page loads included. Unlike a refresh, the list empties at once and the
	 * progress row shows until onPageLoaded or onPageError runs. The clear acts on the list
	 * currentClips points to, so the adapter sees it empty.
	 */
	private void loadClips() {	
		final int tab = tabIndex;
		
		Response.Listener<ClipPage<Clip>> successListener = page -> ProfileFragment.this.onPageLoaded(tab, page);
		Response.ErrorListener errorListener = error -> ProfileFragment.this.onPageError(tab, error);

		if (tab == TAB_CLIPS) {
			initialized = false;
			currentInitialized = false;
			loaded = false;
			currentLoaded = false;

			if (clipsRequest != null) {
				clipsRequest.cancel();
			}

			clipsRequest = createRequest(successListener, errorListener);
			currentRequest = clipsRequest;
			
			clipsUrl = null;
			currentUrl = null;
			count = 0;
			clips.clear();
		} else {
			votesInitialized = false;
			currentInitialized = false;
			votesLoaded = false;
			currentLoaded = false;

			if (votesRequest != null) {
				votesRequest.cancel();
			}

			votesRequest = createRequest(successListener, errorListener);
			currentRequest = votesRequest;
		
			votesUrl = null;
			currentUrl = null;
			votesCount = 0;
			votedClips.clear();
		}

		lastLoadFailTime = 0;
		
		listView.addFooterView(footerView, null, false);
		
		adapter.notifyDataSetChanged();
		
		if (currentRequest != null) {
			startRequest(currentRequest);
		} else {
			Log.wtf(TAG, "No data");
			showNoData();
		}
	}
	
	/**
	 * Called from getView each time a cell near the end is bound, so it runs repeatedly; it
	 * proceeds only with a next URL, no request in flight on the selected tab and retryMillis
	 * elapsed since the last failure. Example with retryMillis 3000: after a failure, calls during
	 * the next 3 seconds are ignored. The request is stored both as current and in the tab's slot
	 * so setTab and a refresh can find and cancel it.
	 */
	private void loadMoreClips() {
		if (currentUrl != null && currentRequest == null && (System.currentTimeMillis() - lastLoadFailTime) > retryMillis) {
			final int tab = tabIndex;
			
			listView.addFooterView(footerView, null, false);

			Response.Listener<ClipPage<Clip>> successListener = page -> ProfileFragment.this.onMorePageLoaded(tab, page);
			Response.ErrorListener errorListener = error -> ProfileFragment.this.onMorePageError(tab, error);

			currentRequest = new ClipsUrlRequest(currentUrl, successListener, errorListener);

			if (tab == TAB_CLIPS) {
				clipsRequest = currentRequest;
			} else {
				votesRequest = currentRequest;
			}

			startRequest(currentRequest);
		}
	}
	
	/**
	 * Fetches the profile for userId; onProfileLoaded or onProfileError handles the outcome.
	 */
	private void loadProfile() {
		Response.Listener<Profile> successListener = profile -> ProfileFragment.this.onProfileLoaded(profile);
		Response.ErrorListener errorListener = error -> ProfileFragment.this.onProfileError(error);

		ProfileByIdRequest request = new ProfileByIdRequest(userId, successListener, errorListener, (BaseActivity)getActivity());
		
		startRequest(request);
	}
	
	/**
	 * Does nothing while profile is null. Needs the header views created in onCreateView.
	 */
	private void bindProfile() {	
		if (profile != null) {
			avatarView.setProfile(profile);
			verifiedIcon.setVisibility(profile.verified ? View.VISIBLE : View.GONE);
			nameText.setText(profile.name);
			usernameText.setText(RkApplication.getInstance().getString(R.string.label_profile_placeholder, profile.username));
			playsText.setText(AppUtils.formatCount(profile.numPlays));
			clipsCountText.setText(AppUtils.formatCount(profile.numClips));
			sharesText.setText(AppUtils.formatCount(profile.numShares));
			
			if (currentUser) {
				followButton.setText(R.string.button_edit_profile);
				followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_edit_profile, 0, 0);
			} else {
				setFollowState(profile.following);
			}
		}
	}
	
	/**
	 * Points the current* fields at the chosen tab's state, then decides: a first load when the
	 * tab was never initialized, nothing is in flight and a user id is known; a full reload when a
	 * votes reload is pending; the no-data header when loaded but empty; otherwise refresh is
	 * enabled. Refresh stays disabled until that outcome is known.
	 */
	private void setTab(int index) {
		tabIndex = index;
		
		stopClipPlayback();
		
		listView.setRefreshEnabled(false);
		
		if (tabIndex == TAB_CLIPS) {
			currentClips = clips;
			currentInitialized = initialized;
			currentLoaded = loaded;
			currentRequest = clipsRequest;
			currentUrl = clipsUrl;
		} else {
			currentClips = votedClips;
			currentInitialized = votesInitialized;
			currentLoaded = votesLoaded;
			currentRequest = votesRequest;
			currentUrl = votesUrl;
		}
		
		// Clears the previous tab's refresh gesture, no-data header and progress row; loadClips
		// and showNoData add back what this tab needs.
		listView.completeRefresh();
		listView.removeHeaderView(noDataHeader);
		listView.removeFooterView(footerView);
		
		adapter.notifyDataSetChanged();
		
		// A pending votes reload is taken up here and forces loadClips even though the tab was
		// initialized.
		boolean empty = (tabIndex == TAB_VOTES && votesReloadPending);
				
		if (empty) {
			votesReloadPending = false;
		}
		
		if (!currentInitialized || empty) {
			if (currentRequest == null && userId > 0) {
				loadClips();
			}
		} else if (currentClips.isEmpty()) {
			showNoData();
		} else {
			listView.setRefreshEnabled(true);
		}	
	}

	private void showNoData() {	
		tryAgainText.setText(currentLoaded ? (tabIndex == TAB_CLIPS ? R.string.alert_no_posts : R.string.alert_no_favorites) : R.string.alert_unable_to_load);

		if (listView.getHeaderViewsCount() < 3) {
			listView.addHeaderView(noDataHeader, null, false);
		}

		// Refresh is enabled so an empty or failed tab can be retried by pulling.
		listView.setRefreshEnabled(true);
	}
	/**
	 * Resets every visible clip cell; does nothing before onCreateView has created the list.
	 */
	private void stopClipPlayback() {
		if (listView != null) {
			int count = listView.getChildCount();

			for (int i = 0; i < count; i++) {
				try {
					((ClipCellView) listView.getChildAt(i)).resetPlayback();
				} catch (ClassCastException ex) {
					// Header and footer views are not clip cells
				}
			}
		}
	}
	
	/**
	 * Changes only the button's text and icon, not the profile.
	 */
	private void setFollowState(boolean follow) {
		if (follow) {
			followButton.setText(R.string.button_following);
			followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_following, 0, 0);
		} else {
			followButton.setText(R.string.button_follow);
			followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_follow, 0, 0);
		}
	}
	
	/**
	 * Sets the button to the new state before sending the request; does nothing before a profile
	 * exists or while a request is pending. The error callbacks restore the previous button state,
	 * and the success callbacks flip profile.following.
	 */
	private void toggleFollow() {	
		if (profile != null && followRequest == null) {
			if (profile.following) {
				setFollowState(false);
				
				Response.Listener<Void> successListener = v -> ProfileFragment.this.onFollowed(v);
				Response.ErrorListener errorListener = error -> ProfileFragment.this.onUnfollowError(error);

				followRequest = new UnfollowRequest(profile.followId, successListener, errorListener, (BaseActivity)getActivity());
			} else {
				setFollowState(true);
				
				Response.Listener<Void> successListener = v -> ProfileFragment.this.onUnfollowed(v);
				Response.ErrorListener errorListener = error -> ProfileFragment.this.onFollowError(error);

				followRequest = new FollowRequest(profile.followId, successListener, errorListener, (BaseActivity)getActivity());
			}
			
			submitRequest(followRequest);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		if (!isVisibleToUser) {
			stopClipPlayback();
		}

		reloadVotesIfPending();
		refreshIfEditedTabs();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		stopClipPlayback();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if ((clips.size() + votedClips.size()) <= savedClipsMax) {		
			outState.putParcelableArrayList("clips", clips);
			outState.putInt("count", count);
			outState.putSerializable("url", clipsUrl);
			outState.putBoolean("initialized", initialized);
			outState.putBoolean("loaded", loaded);
			
			outState.putParcelableArrayList("clips_2", votedClips);
			outState.putInt("count_2", votesCount);
			outState.putSerializable("url_2", votesUrl);
			outState.putBoolean("initialized_2", votesInitialized);
			outState.putBoolean("loaded_2", votesLoaded);
			
			outState.putBoolean("edited", votesReloadPending);
			outState.putBoolean("edited_2", votesScrollPending);
			outState.putBoolean("edited_3", clipsScrollPending);
			
			outState.putBoolean("reset", false);
		} else {
			outState.putBoolean("reset", true);
		}
		
		outState.putInt("index", tabIndex);
		outState.putParcelable("profile", profile);
		outState.putInt("id", userId);
		outState.putBoolean("current_user", currentUser);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		resumed = true;

		reloadVotesIfPending();
		refreshIfEditedTabs();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		resumed = false;
	}
	
	/**
	 * Jumps without animation to list position 0.
	 */
	public void scrollToTop() {
		listView.setSelection(0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(new View(getActivity()));
		listView.setAdapter(adapter);
		listView.setRefreshEnabled(false);
		
		boolean reset = true;
				
		if (savedInstanceState != null) {
			reset = savedInstanceState.getBoolean("reset");
		
			if (!reset) {		
				// The restored lists replace the fields, so setTab below must rebind currentClips
				// to them.
				clips = savedInstanceState.getParcelableArrayList("clips");
				count = savedInstanceState.getInt("count");
				clipsUrl = (URL)savedInstanceState.getSerializable("url");
				initialized = savedInstanceState.getBoolean("initialized");
				loaded = savedInstanceState.getBoolean("loaded");
								
				votedClips = savedInstanceState.getParcelableArrayList("clips_2");
				votesCount = savedInstanceState.getInt("count_2");
				votesUrl = (URL)savedInstanceState.getSerializable("url_2");
				votesInitialized = savedInstanceState.getBoolean("initialized_2");
				votesLoaded = savedInstanceState.getBoolean("loaded_2");
				
				votesReloadPending = savedInstanceState.getBoolean("edited");
				votesScrollPending = savedInstanceState.getBoolean("edited_2");
				clipsScrollPending = savedInstanceState.getBoolean("edited_3");
			}
			
			tabIndex = savedInstanceState.getInt("index");
			profile = savedInstanceState.getParcelable("profile");
			userId = savedInstanceState.getInt("id");
			currentUser = savedInstanceState.getBoolean("current_user");
			
			bindProfile();
			// Rebinds currentClips and starts a first load for a tab that was not initialized,
			// which includes any tab whose lists were dropped on save.
			setTab(tabIndex);
			tabView.setCurrentTab(tabIndex);
		} else if (tabIndex != 0) {
			bindProfile();
			setTab(tabIndex);
			tabView.setCurrentTab(tabIndex);
		} else {
			Bundle args = getArguments();
			
			if (args != null) {
				// A profile object in the arguments is preferred; otherwise only the id is known
				// and loadProfile below fills the header in.
				profile = args.getParcelable("profile");
				
				if (profile != null) {
					userId = profile.id;
				} else {
					userId = args.getInt("id");
				}
				
				currentUser = userId == Services.getUserSettings().getAccountInfo().userId;
			}

			bindProfile();
			loadProfile();
			// Starts the first clips load, provided a positive user id was found.
			setTab(TAB_CLIPS);
		}
				
		if (clipListener == null) {
			clipListener = new Clip.ClipListener() {
				@Override
				public void onClipDeleted(Clip clip) {
					// Deletion matches by id and removes only the first match in each list; the
					// adapter is notified only for the visible tab, and a visible tab left empty
					// shows the no-data header.
					final int N = clips.size();

					for (int i = 0; i < N; i++) {
						if (clips.get(i).id.equals(clip.id)) {
							clips.remove(i);

							if (tabIndex == TAB_CLIPS) {
								adapter.notifyDataSetChanged();

								if (clips.size() == 0) {
									showNoData();
								}
							}

							break;
						}
					}

					final int votedSize = votedClips.size();

					for (int i = 0; i < votedSize; i++) {
						if (votedClips.get(i).id.equals(clip.id)) {
							votedClips.remove(i);

							if (tabIndex == TAB_VOTES) {
								adapter.notifyDataSetChanged();

								if (votedClips.size() == 0) {
									showNoData();
								}
							}

							break;
						}
					}
				}

				@Override
				public void onClipUpdated(Clip clip, boolean votingChanged) {
					final int N = clips.size();

					for (int i = 0; i < N; i++) {
						if (clips.get(i).id.equals(clip.id)) {
							clips.set(i, clip);

							if (tabIndex == TAB_CLIPS) {
								adapter.notifyDataSetChanged();
							}

							break;
						}
					}

					boolean addToTop = currentUser && votingChanged && clip.vote == 1;

					boolean remove = currentUser && votingChanged && clip.vote != 1;

					final int votedSize = votedClips.size();

					boolean added = false;

					for (int i = 0; i < votedSize; i++) {
						if (votedClips.get(i).id.equals(clip.id)) {
							if (remove) {
								votesReloadPending = true;
							} else if (addToTop) {
								// Already in the list
								added = true;
							} else {
								votedClips.set(i, clip);

								if (tabIndex == TAB_VOTES) {
									adapter.notifyDataSetChanged();
								}
							}

							break;
						}
					}

					if (addToTop && !added) {
						// The scroll flag lets refreshIfEditedTabs bring the new clip into view;
						// the no-data header goes because the tab is no longer empty.
						votedClips.add(0, clip);
						votesScrollPending = true;

						if (tabIndex == TAB_VOTES) {
							listView.removeHeaderView(noDataHeader);
							adapter.notifyDataSetChanged();
						}
					}
				}
			};

			Clip.addListener(getActivity(), clipListener);
		}
		
		if (profileListener == null) {
			profileListener = new Profile.ProfileChangeListener() {			
				@Override
				public void onProfileChanged(Profile p) {
					boolean reload = false;
					
					if (userId == p.id) {
						profile = p;
						
						bindProfile();
					}
					
					Clip clip;
					
					final int N = clips.size();
					
					for (int i = 0; i < N; i++) {
						clip = clips.get(i);
						
						if (clip.owner.id == p.id) {
							clips.set(i, clip.withOwner(p));
							
							reload = true;
						}
					}
					
					final int votedSize = votedClips.size();
					
					for (int i = 0; i < votedSize; i++) {
						clip = votedClips.get(i);
						
						if (clip.owner.id == p.id) {
							votedClips.set(i, clip.withOwner(p));
							
							reload = true;
						}
					}
					
					if (reload) {										
						adapter.notifyDataSetChanged();
					}
				}
			};
			
			Profile.addListener(getActivity(), profileListener);
		}
		
		if (followListener == null) {
			followListener = new Profile.FollowStateListener() {			
				@Override
				public void onFollowChanged(boolean following) {
					// Applies to the user's own profile only.
					if (currentUser && profile != null) {
						profile = profile.withProfileFollowChange(following);
						
						bindProfile();
					}
				}
			};
			
			Profile.addListener(getActivity(), followListener);
		}

		if (tagListener == null) {
			tagListener = new Tag.TagChangeListener() {
				@Override
				public void onTagChanged(Tag tag) {
					// Updates the following state wherever the tag appears: the network tag, the
					// clip's tags, the show tag or its child tags. The tags lists are changed
					// in place. Only the first match in each list is replaced.
					boolean reload = false;

					final int N = clips.size();

					for (int i = 0; i < N; i++) {
						Clip clip = clips.get(i);

						// A network or show match replaces the whole clip through set, while
						// matches in the clip's tags or the show's child tags are replaced inside
						// those lists.
						if (tag.equals(clip.schedule.station.network)) {
							clips.set(i, clip.withNetworkTag(tag.following));

							reload = true;
						}

						ClipDetails clipDetails = clip.schedule.details;

						if (clipDetails.tags != null) {
							final int tagCount = clipDetails.tags.size();

							Tag clipTag;

							for (int j = 0; j < tagCount; j++) {
								clipTag = clipDetails.tags.get(j);

								if (tag.equals(clipTag)) {
									clipDetails.tags.set(j, clipTag.withFollowing(tag.following));

									reload = true;

									break;
								}
							}
						}

						Tag primaryTag = clipDetails.show;

						if (tag.equals(primaryTag)) {
							clips.set(i, clip.withShowTag(tag.following));

							reload = true;
						} else if (primaryTag != null && primaryTag.tags != null) {
							final int childTagCount = primaryTag.tags.size();

							Tag childTag;

							for (int j = 0; j < childTagCount; j++) {
								childTag = primaryTag.tags.get(j);

								if (tag.equals(childTag)) {
									primaryTag.tags.set(j, childTag.withFollowing(tag.following));

									reload = true;

									break;
								}
							}
						}
					}

					// The voted list gets the same treatment as the posted list above.
					final int votedSize = votedClips.size();

					for (int i = 0; i < votedSize; i++) {
						Clip clip = votedClips.get(i);

						if (tag.equals(clip.schedule.station.network)) {
							votedClips.set(i, clip.withNetworkTag(tag.following));

							reload = true;
						}

						ClipDetails clipDetails = clip.schedule.details;

						if (clipDetails.tags != null) {
							final int tagCount = clipDetails.tags.size();

							Tag clipTag;

							for (int j = 0; j < tagCount; j++) {
								clipTag = clipDetails.tags.get(j);

								if (tag.equals(clipTag)) {
									clipDetails.tags.set(j, clipTag.withFollowing(tag.following));

									reload = true;

									break;
								}
							}
						}

						Tag primaryTag = clipDetails.show;

						if (tag.equals(primaryTag)) {
							votedClips.set(i, clip.withShowTag(tag.following));

							reload = true;
						}  else if (primaryTag != null && primaryTag.tags != null) {
							final int childTagCount = primaryTag.tags.size();

							Tag childTag;

							for (int j = 0; j < childTagCount; j++) {
								childTag = primaryTag.tags.get(j);

								if (tag.equals(childTag)) {
									primaryTag.tags.set(j, childTag.withFollowing(tag.following));

									reload = true;

									break;
								}
							}
						}
					}

					if (reload) {
						adapter.notifyDataSetChanged();
					}
				}
			};

			Tag.addListener(getActivity(), tagListener);
		}

		if (tagFollowListener == null) {
			tagFollowListener = new Tag.FollowStateListener() {
				@Override
				public void onFollowChanged(boolean following) {
					// Applies to the user's own profile only.
					if (currentUser && profile != null) {
						profile = profile.withTagFollowChange(following);

						bindProfile();
					}
				}
			};

			Tag.addListener(getActivity(), tagFollowListener);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Resources res = getResources();
		
		pageSize = res.getInteger(R.integer.list_page_size);
		loadThreshold = res.getInteger(R.integer.list_page_load_threshold);
		retryMillis = res.getInteger(R.integer.list_page_retry_millis);
		savedClipsMax = res.getInteger(R.integer.clip_list_saved_instance_max);
	}
	
	/**
	 * Switches the fragment to another profile: sets the user id and owner flag, rebinds the
	 * header and fetches a fresh copy. The clip lists and the tab stay as they are. The header
	 * views must already exist; onFollowed and onUnfollowed also come through here.
	 */
	public void setProfile(Profile profile) {
		this.profile = profile;
		
		userId = profile.id;
		
		currentUser = userId == Services.getUserSettings().getAccountInfo().userId;
		
		bindProfile();
				
		loadProfile();
	}
	
	/**
	 * Like setProfile but without a profile object: the header is not rebound until loadProfile
	 * returns.
	 */
	public void setUserId(int id) {
		userId = id;
		
		currentUser = userId == Services.getUserSettings().getAccountInfo().userId;
		
		loadProfile();
	}
	
	/**
	 * Prepends a new clip to the posted list and marks the clips tab to scroll to the top when
	 * next shown. The adapter is notified only on the clips tab; the votes tab picks up the change
	 * when setTab switches back.
	 */
	public void addClip(Clip clip) {
		clips.add(0, clip);
		
		clipsScrollPending = true;
		
		if (tabIndex == TAB_CLIPS) {
			adapter.notifyDataSetChanged();
		}
		
		if (profile != null) {
			profile = profile.withAddedClip();
			
			bindProfile();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		
		listView = (RefreshingListView)view.findViewById(android.R.id.list);
		
		footerView = (FrameLayout)inflater.inflate(R.layout.list_item_progress, listView, false);
		
		noDataHeader = (FrameLayout)inflater.inflate(R.layout.list_header_no_data, listView, false);
		noDataHeader.setBackgroundResource(R.color.background);
		
		tryAgainText = (TextView)noDataHeader.findViewById(R.id.text_try_again);
		
		headerView = (RelativeLayout)inflater.inflate(R.layout.list_header_profile, listView, false);
		
		avatarView = (CircularNetworkImageView)headerView.findViewById(R.id.image_avatar);
		verifiedIcon = (ImageView)headerView.findViewById(R.id.image_verified);
		playsText = (TextView)headerView.findViewById(R.id.text_plays_count);
		clipsCountText = (TextView)headerView.findViewById(R.id.text_clips_count);
		sharesText = (TextView)headerView.findViewById(R.id.text_shares_count);
		followButton = (TextView)headerView.findViewById(R.id.text_follow);
		nameText = (TextView)headerView.findViewById(R.id.text_name);
		usernameText = (TextView)headerView.findViewById(R.id.text_username);
		
		tabView = (RkTabView)headerView.findViewById(R.id.view_tab);		
		tabView.setOnTabChangedListener((oldIndex, index) -> ProfileFragment.this.onTabChanged(oldIndex, index));
		
		followButton.setOnClickListener(view1 -> ProfileFragment.this.onFollowClick(view1));
		
		listView.setOnRefreshRequestListener(new ProfileFragment.RefreshListener());
		listView.setRecyclerListener(view1 -> ProfileFragment.this.onClipRecycled(view1));
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				ProfileFragment.this.scrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	}
		});
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// super cancelled this fragment's requests; a new view must be able to start them again.
		clipsRequest = null;
		votesRequest = null;
		currentRequest = null;
		
		if (clipListener != null) {
			Broadcaster.getInstance(getActivity()).unregisterReceiver(clipListener);
			clipListener = null;
		}
		
		if (profileListener != null) {
			Broadcaster.getInstance(getActivity()).unregisterReceiver(profileListener);
			profileListener = null;
		}
		
		if (followListener != null) {
			Broadcaster.getInstance(getActivity()).unregisterReceiver(followListener);
			followListener = null;
		}

		if (tagListener != null) {
			Broadcaster.getInstance(getActivity()).unregisterReceiver(tagListener);
			tagListener = null;
		}

		if (tagFollowListener != null) {
			Broadcaster.getInstance(getActivity()).unregisterReceiver(tagFollowListener);
			tagFollowListener = null;
		}
	}
	
	/**
	 * Shows currentClips; positions count clips only, not header or footer rows.
	 */
	private class ClipAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return currentClips.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position is logged and yields null.
			Object item = null;
			
			if (position >= 0 && position < currentClips.size()) {
				item = currentClips.get(position);
			} else {
				Log.e(TAG, "Bad position");
			}
			
			return item;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, so ids shift when clips are prepended or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClipCellView clipView;
			
			if (convertView instanceof ClipCellView) {
				clipView = (ClipCellView)convertView;
			} else {
				clipView = new ClipCellView(parent.getContext());
			}
			
			Clip clip = (Clip)getItem(position);
			
			clipView.setClip(clip);			
			clipView.setTag(position);
			
			if (position >= getCount() - loadThreshold) {
				loadMoreClips();
			}
			
			return clipView;
		}

	}
}
