/*
 * Shows the signed-in user's activity notifications as a paged, pull-to-refresh list. The first
 * page is loaded when the view is created, or restored from saved state. Later pages are fetched
 * as rows near the end are bound. requestFirstPage, requestNextPage and RefreshListener.onRefresh
 * all store their request in activeRequest, and every callback clears it, so only one page request
 * is tracked at a time. ActivityAdapter draws each Notification through ActivityRowView, whose
 * bind builds a linked sentence and records shown unread ids, which onDestroy submits in an
 * ActivityReadBulkRequest. Broadcast listeners for clip, profile, tag and login changes rewrite
 * entries in activities and redraw the list.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import api.request.ActivityReadBulkRequest;
import api.request.ActivityRequest;
import api.request.FollowRequest;
import api.request.UnfollowRequest;

import app.api.AppUtils;
import app.api.FontHelper;
import app.api.TextLinkifier;

import app.clip.Intents;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Clip;
import model.ClipDetails;
import model.Notification;
import model.Profile;
import model.Tag;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import result.ClipPage;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.google.LocationController;
import tv.obdaria.android.view.CircularNetworkImageView;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkThumbnailView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ActivityListFragment extends BaseListFragment {

    /**
     * Log tag shared by every Log call in this fragment and its inner classes.
     */
    private static final String TAG = AppUtils.buildLogTag(ActivityListFragment.class);

    // Adapter fields
    private ArrayList<Notification> activities;
    /**
     * Final and built in the constructor, but it reads the activities field on every call, so
     * replacing that list (as onClipDeleted does) is picked up on the next redraw.
     */
    private final ActivityAdapter adapter;

    // Page fetching fields
    private ActivityRequest activeRequest;

    /**
     * Server-reported total from the last page's pageInfo; onMoreActivitiesLoaded compares new
     * totals against it to skip entries already shown.
     */
    private int count;
    /**
     * Null means there is no further page, and requestNextPage then does nothing.
     */
    private URL nextPageUrl;
    /**
     * Zero means no recent next-page failure; onMoreActivitiesFailed sets it and requestNextPage
     * waits retryMillis past it before trying again.
     */
    private long lastFailureTime;
    /**
     * pageSize, loadThreshold and retryMillis are read from integer resources in onAttach, before
     * any request is built.
     */
    private int pageSize;
    /**
     * Number of rows from the end at which getView starts a next-page request.
     */
    private int loadThreshold;
    private long retryMillis;

    // View fields
    private RefreshingListView listView;
    /**
     * Message view inside listHeaderView, set by showEmptyState.
     */
    private TextView tryAgainText;
    /**
     * Empty-state header; showEmptyState attaches it and a refresh that returns rows detaches it.
     */
    private FrameLayout listHeaderView;
    /**
     * Full-area spinner shown only while the first page loads.
     */
    private FrameLayout progressLayout;
    /**
     * Footer spinner attached while a next page loads and removed by both next-page callbacks and
     * by onRefresh.
     */
    private FrameLayout footerProgress;

    /**
     * Also invoked by loginListener, so a login event reloads the list the same way a pull does.
     */
    private RefreshListener refreshListener;

    // Internal state fields
    private boolean initialized = false;
    /**
     * initialized becomes true once the first request ends either way; loaded only once a
     * first-page or refresh request succeeds, and it picks the empty-state message and whether a
     * failed refresh shows a toast.
     */
    private boolean loaded = false;

    /**
     * The four listeners are created once in onViewCreated and unregistered in onDestroy; null
     * means not yet registered.
     */
    private Clip.ClipListener clipListener;
    private Profile.ProfileChangeListener userListener;
    private LocationController.ActionReceiver loginListener;
    private Tag.TagChangeListener tagListener;

    /**
     * Ids of unread activities already shown once; saved with instance state and submitted then
     * cleared in onDestroy.
     */
    private HashSet<Integer> shownActivityIds;

    /**
     * Collections are built here so the adapter can report a count of zero before anything loads.
     */
    public ActivityListFragment() {
        count = 0;
        lastFailureTime = 0L;
        shownActivityIds = new HashSet<>();

        activities = new ArrayList<>();
        adapter = new ActivityAdapter();
    }

    /**
     * Starts the first-page request with the configured page size and shows the full-area spinner
     * until onActivitiesLoaded or onActivitiesLoadFailed hides it.
     */
    private void requestFirstPage() {
        progressLayout.setVisibility(View.VISIBLE);
        activeRequest = new ActivityRequest(
                this::onActivitiesLoaded,
                this::onActivitiesLoadFailed,
                (BaseActivity) getActivity());
        activeRequest.setPageSize(pageSize);
        startRequest(activeRequest);
    }

    /**
     * Three gates: a next URL exists, no request is in flight, and the retry window has passed.
     * With retryMillis 5000 and a failure at time t, a call at t+3000 does nothing and one at
     * t+6000 proceeds; after a success lastFailureTime is 0, so the window is always open.
     */
    private void requestNextPage() {
        // If we have a next page...
        if (nextPageUrl != null) {
            // ...and we don't already have a request inflight...
            if (activeRequest == null) {
                // ...then load the next page
                if (System.currentTimeMillis() - lastFailureTime > retryMillis) {
                    // Footer is attached as non-selectable before the request starts so the
                    // spinner shows at once.
                    listView.addFooterView(footerProgress, null, false);
                    activeRequest = new ActivityRequest(nextPageUrl,
                            this::onMoreActivitiesLoaded,
                            this::onMoreActivitiesFailed);
                    startRequest(activeRequest);
                }
            }
        }
    }

    /**
     * Clearing activeRequest first lets requestNextPage run again; count and nextPageUrl seed the
     * next-page logic.
     */
    private void onActivitiesLoaded(ClipPage page) {
        activeRequest = null;
        initialized = true;

        loaded = true;
        count = page.pageInfo.count;
        nextPageUrl = page.pageInfo.nextUrl;

        progressLayout.setVisibility(View.GONE);

        // An empty first page shows the empty-state header instead of rows; both branches end with
        // refresh enabled.
        if (page.clips.size() > 0) {
            activities.addAll(page.clips);
            adapter.notifyDataSetChanged();

            listView.setRefreshEnabled(true);
        } else {
            showEmptyState();
        }
    }

    /**
     * initialized is set even on failure so restored state shows the empty state rather than
     * refetching; loaded stays false, so the message is the unable-to-load text.
     */
    private void onActivitiesLoadFailed(VolleyError e) {
        Log.e(TAG, "Error getting activities", e);
        activeRequest = null;
        initialized = true;
        progressLayout.setVisibility(View.GONE);
        showEmptyState();
    }

    /**
     * A success resets lastFailureTime so the retry wait no longer applies.
     */
    private void onMoreActivitiesLoaded(ClipPage page) {
        activeRequest = null;
        listView.removeFooterView(footerProgress);
        lastFailureTime = 0L;

        nextPageUrl = page.pageInfo.nextUrl;
        // If the total grew since count was stored, the growth is treated as newer entries that
        // pushed already-shown ones into this page. Example with pageSize 20 and count 100: a
        // total of 103 gives an increase of 3, so the first 3 clips are skipped and count becomes
        // 103. A total of 150 gives an increase of 50, which exceeds 20, so the whole page is
        // skipped and count rises by the page length to 120. A total that is unchanged or smaller
        // skips nothing.
        int page_offset = 0;
        if (page.pageInfo.count > count) {
            int response_increase = page.pageInfo.count - count;
            if (response_increase <= pageSize) {
                page_offset = response_increase;
                count = page.pageInfo.count;
            } else {
                page_offset = page.clips.size();
                count += page_offset;
            }
        }

        // Only the clips after page_offset are appended, then the list is redrawn.
        activities.addAll(page.clips.subList(page_offset, page.clips.size()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Recording the failure time makes requestNextPage hold off for retryMillis; the footer is
     * removed and a toast is shown.
     */
    private void onMoreActivitiesFailed(VolleyError e) {
        Log.e(TAG, "Error getting activities", e);
        activeRequest = null;
        listView.removeFooterView(footerProgress);
        lastFailureTime = System.currentTimeMillis();
        AppUtils.showShortToast(R.string.toast_load_activities_failed);
    }

    /**
     * Static because it touches no instance state; used as the error callback of the bulk request
     * sent in onDestroy.
     */
    private static void onActivityUpdateFailed(VolleyError e) {
        Log.e(TAG, "Error updating activities", e);
        AppUtils.showShortToast(R.string.toast_activity_update_failed);
    }

    /**
     * The message depends on loaded: the refresh prompt after a prior success, otherwise the
     * unable-to-load text.
     */
    private void showEmptyState() {
        tryAgainText.setText(loaded ?
                R.string.alert_refresh_activities :
                R.string.alert_unable_to_load);

        // The header is added only while the list reports fewer than two header views, so repeated
        // calls do not stack it.
        if (listView.getHeaderViewsCount() < 2) {
            listView.addHeaderView(listHeaderView, null, false);
        }
        listView.setRefreshEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding visible rows recomputes relative dates and follow icons when the fragment
        // returns to the foreground.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // These keys are read back in onViewCreated and must stay in step with it.
        out.putParcelableArrayList("activities", activities);
        out.putInt("count", count);
        // nextPageUrl and shownActivityIds are stored as Serializable and cast back when read.
        out.putSerializable("url", nextPageUrl);
        out.putBoolean("initialized", initialized);
        out.putBoolean("loaded", loaded);
        out.putSerializable("map", shownActivityIds);
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);

        // Load list data and prepare adapter
        listView.addCustomHeaderView(listHeaderView, null, false);
        listView.setAdapter(adapter);
        listView.removeHeaderView(listHeaderView);
        // Pull-to-refresh stays off until the first data or the empty state enables it.
        listView.setRefreshEnabled(false);

        refreshListener = new RefreshListener();
        listView.setOnRefreshRequestListener(refreshListener);

        // Load data from state or from the server (in that order)
        if (args != null) {
            Log.i(TAG, "Loading from saved state");
            initialized = args.getBoolean("initialized");
            loaded = args.getBoolean("loaded");
            nextPageUrl = (URL) args.getSerializable("url");
            count = args.getInt("count");
            // The restored set replaces the one built in the constructor.
            shownActivityIds = (HashSet) args.getSerializable("map");

            // If we were initialized, load existing data
            if (initialized) {
                // If the old data was non-empty, display it
                ArrayList<Notification> activity_list = args.getParcelableArrayList("activities");
                // Restored data that was empty, with the first request already done, shows the
                // empty state instead of reloading.
                if (!activity_list.isEmpty()) {
                    activities.addAll(activity_list);
                    adapter.notifyDataSetChanged();

                    listView.setRefreshEnabled(true);
                }
                // If the old data wasn't usable, show the try again screen
                else {
                    showEmptyState();
                }
            // If we hadn't yet initialized, start loading data from the server
            } else {
                requestFirstPage();
            }
        } else {
            requestFirstPage();
        }

        // Each listener is created and registered once per fragment instance, so recreating the
        // view does not register duplicates. onDestroy unregisters them.
        if (clipListener == null) {
            clipListener = new Clip.ClipListener() {
                @Override
                public void onClipUpdated(Clip clip, boolean isVoteChange) {
                    // Each entry whose clip id matches is replaced by a copy from withClip; the
                    // list is redrawn even if nothing matched.
                    for (int i = 0, l = activities.size(); i < l; ++i) {
                        Notification activity = activities.get(i);
                        if (activity.clip != null &&
                                activity.clip.id.equals(clip.id)) {
                            activities.set(i, activity.withClip(clip));
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onClipDeleted(Clip clip) {
                    // Builds a new list without the deleted clip's entries and drops their ids
                    // from shownActivityIds, so onDestroy does not submit them.
                    ArrayList<Notification> at_filtered = new ArrayList<>();
                    for (int i = 0, clip_len = activities.size(); i < clip_len; ++i) {
                        Notification a = activities.get(i);
                        if (a.clip == null ||
                                !a.clip.id.equals(clip.id)) {
                            at_filtered.add(a);
                        } else {
                            shownActivityIds.remove(a.id);
                        }
                    }
                    activities = at_filtered;
                    adapter.notifyDataSetChanged();
                }
            };

            Clip.addListener(getActivity(), clipListener);
        }

        if (userListener == null) {
            userListener = new Profile.ProfileChangeListener() {
                @Override
                public void onProfileChanged(Profile profile) {
                    // An entry matches if its actor profile or its clip's owner has the changed
                    // id; the list is redrawn only when something changed.
                    boolean at_modified = false;
                    for (int i = 0, l = activities.size(); i < l; ++i) {
                        Notification a = activities.get(i);
                        if (a.profile != null &&
                                a.profile.id == profile.id) {
                            activities.set(i, a.withProfile(profile));
                            at_modified = true;
                        }
                        if (a.clip != null &&
                                a.clip.owner.id == profile.id) {
                            activities.set(i, a.withClip(a.clip.withOwner(profile)));
                            at_modified = true;
                        }
                    }
                    if (at_modified) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            Profile.addListener(getActivity(), userListener);
        }

        if (tagListener == null) {
            tagListener = new Tag.TagChangeListener() {
                @Override
                public void onTagChanged(Tag tag) {
                    // For each entry with a clip, three places are checked: the station network
                    // tag, the details tag list, and the show tag with its own sub-tags. Network
                    // and show matches replace the entry with a copy from withClip; matches inside
                    // a tag list are set in place, and only the first match per list is updated.
                    boolean clip_modified = false;

                    for (int i = 0, l = activities.size(); i < l; ++i) {
                        Notification n = activities.get(i);
                        Clip at_clip = n.clip;
                        if(at_clip == null) continue;
                        boolean clip_changed = false;

                        // tag is the receiver of equals, so a null network tag simply does not
                        // match.
                        if (tag.equals(at_clip.schedule.station.network)) {
                            activities.set(i, n.withClip(at_clip.withNetworkTag(tag.following)));
                            clip_changed = true;
                        }

                        // search tag list
                        ClipDetails clip_details = at_clip.schedule.details;
                        List<Tag> at_tags = clip_details.tags;
                        if (at_tags != null) {
                            for (int j = 0; j < at_tags.size(); ++j) {
                                Tag t = clip_details.tags.get(j);
                                if (tag.equals(t)) {
                                    clip_details.tags.set(j, t.withFollowing(tag.following));
                                    clip_changed = true;
                                    break;
                                }
                            }
                        }

                        // consider primary tag
                        Tag at_primary_tag = clip_details.show;
                        // When the show tag itself matches, its sub-tags are not searched, because
                        // of the else-if.
                        if (tag.equals(at_primary_tag)) {
                            activities.set(i, n.withClip(at_clip.withShowTag(tag.following)));
                            clip_changed = true;
                        } else if (at_primary_tag != null &&
                                at_primary_tag.tags != null) {
                            for (int j = 0; j < at_primary_tag.tags.size(); ++j) {
                                Tag t = at_primary_tag.tags.get(j);
                                if (tag.equals(t)) {
                                    at_primary_tag.tags.set(j, t.withFollowing(tag.following));
                                    clip_changed = true;
                                    break;
                                }
                            }
                        }

                        // Collects changes across all entries so the adapter is notified once at
                        // the end.
                        clip_modified |= clip_changed;
                    }

                    if (clip_modified) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            Tag.addListener(getActivity(), tagListener);
        }

        if (loginListener == null) {
            loginListener = new LocationController.ActionReceiver() {
                @Override
                public void onAction() {
                    // Before initialization the first-page request is still pending, so a login
                    // event does nothing.
                    if (initialized) {
                        refreshListener.onRefresh();
                    }
                }
            };
            LocationController.registerReceiver(getActivity(), loginListener);
        }
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        pageSize = getResources().getInteger(R.integer.list_page_size);
        loadThreshold = getResources().getInteger(R.integer.list_page_load_threshold);
        retryMillis = getResources().getInteger(R.integer.list_page_retry_millis);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View list = inflater.inflate(R.layout.fragment_activity_list, container, false);

        listHeaderView = (FrameLayout) inflater.inflate(R.layout.list_header_no_data,
                listView = (RefreshingListView) list.findViewById(android.R.id.list), false);
        tryAgainText = (TextView) listHeaderView.findViewById(R.id.text_try_again);

        progressLayout = (FrameLayout) list.findViewById(R.id.layout_progress);
        footerProgress = (FrameLayout) inflater.inflate(R.layout.list_item_progress, listView, false);

        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clipListener != null) {
            Broadcaster.getInstance(requireActivity()).unregisterReceiver(clipListener);
        }
        if (userListener != null) {
            Broadcaster.getInstance(requireActivity()).unregisterReceiver(userListener);
        }
        if (loginListener != null) {
            Broadcaster.getInstance(requireActivity()).unregisterReceiver(loginListener);
        }
        if (tagListener != null) {
            Broadcaster.getInstance(requireActivity()).unregisterReceiver(tagListener);
        }

        if (shownActivityIds.size() > 0) {
            submitRequest(new ActivityReadBulkRequest(
                    new ArrayList<>(shownActivityIds),
                    null,
                    ActivityListFragment::onActivityUpdateFailed,
                    (BaseActivity)getActivity()));
            shownActivityIds.clear();
        }
    }

    /**
     * Pull-to-refresh handler: it fetches a new first page and replaces the whole list.
     */
    private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {

        /**
         * Unlike onActivitiesLoaded, this clears the old rows before adding the new page, and it
         * removes the empty-state header when rows came back.
         */
        private void onRefreshLoaded(ClipPage page) {
            activeRequest = null;

            loaded = true;
            listView.completeRefresh();

            count = page.pageInfo.count;
            nextPageUrl = page.pageInfo.nextUrl;

            activities.clear();
            activities.addAll(page.clips);
            adapter.notifyDataSetChanged();

            if (page.clips.size() > 0) {
                listView.removeHeaderView(listHeaderView);
            } else {
                showEmptyState();
            }
        }

        /**
         * Existing rows stay as they were; the toast appears only after a prior success, since
         * otherwise the empty state already shows an error.
         */
        private void onRefreshFailed(VolleyError e) {
            Log.e(TAG, "Error getting activities", e);
            activeRequest = null;

            listView.completeRefresh();
            if (loaded) {
                AppUtils.showShortToast(R.string.toast_load_activities_failed);
            }
        }

        @Override
        public void onRefresh() {
            if (activeRequest != null) {
                activeRequest.cancel();
                listView.removeFooterView(footerProgress);
            }
            activeRequest = new ActivityRequest(
                    this::onRefreshLoaded,
                    this::onRefreshFailed,
                    (BaseActivity) getActivity());
            activeRequest.setPageSize(pageSize);
            startRequest(activeRequest);
        }
    }

    /**
     * A single list row. pendingRequest blocks repeated follow taps, and followTarget remembers
     * which notification the in-flight request belongs to, because recycling can rebind the row to
     * another one.
     */
    private class ActivityRowView extends RelativeLayout {

        private final ImageView readIndicator;
        private final CircularNetworkImageView avatarView;
        private final TextView activityText;
        private final TextView dateText;
        private final ImageButton followButton;
        private final RkThumbnailView thumbnailView;

        private Request<?> pendingRequest;
        private Notification activity;
        private Notification followTarget;

        public ActivityRowView(Context context) {
            super(context);
            inflate(context, R.layout.list_item_activity, this);

            readIndicator = (ImageView) findViewById(R.id.image_read);
            avatarView = (CircularNetworkImageView) findViewById(R.id.image_avatar);
            activityText = (TextView) findViewById(R.id.text_activity);
            dateText = (TextView) findViewById(R.id.text_date);
            followButton = (ImageButton) findViewById(R.id.button_follow);
            thumbnailView = (RkThumbnailView) findViewById(R.id.image_thumb);
            thumbnailView.setDefaultImageResId(R.drawable.thumbnail_default);

            activityText.setMovementMethod(LinkMovementMethod.getInstance());
            followButton.setOnClickListener(this::onFollowClicked);
            avatarView.setOnClickListener(this::onAvatarClicked);
            thumbnailView.setOnClickListener(this::onThumbnailClicked);
        }

        /**
         * Rebinds only if the row still holds the same object (reference compare), then saves the
         * updated profile and broadcasts the follow change.
         */
        private void onUnfollowed(Void response) {
            pendingRequest = null;
            Notification unfollowed = followTarget.withUnfollowed();
            if (activity == followTarget) {
                bind(unfollowed);
            }
            unfollowed.profile.save();
            Profile.broadcastFollowChange(false);
        }

        /**
         * Restores the following icon set ahead of time in onFollowClicked, if the row still shows
         * the same notification.
         */
        private void onUnfollowFailed(VolleyError e) {
            pendingRequest = null;
            Log.e(TAG, "Error unfollowing user", e);
            if (activity == followTarget) {
                followButton.setImageResource(R.drawable.icon_following);
            }
            AppUtils.showToast(RkApplication.getInstance().getString(
                    R.string.toast_unfollow_failed, followTarget.profile.name));
        }

        private void onFollowed(Void response) {
            pendingRequest = null;
            // The row may show another activity by now, so only the followed one is updated.
            Notification followed = followTarget.withProfile(followTarget.profile.withToggledFollow());
            if (activity == followTarget) {
                bind(followed);
            }
            followed.profile.save();
            Profile.broadcastFollowChange(true);
        }

        /**
         * Restores the follow icon set ahead of time in onFollowClicked, if the row still shows
         * the same notification.
         */
        private void onFollowFailed(VolleyError e) {
            pendingRequest = null;
            Log.e(TAG, "Error following user", e);
            if (activity == followTarget) {
                followButton.setImageResource(R.drawable.icon_follow);
            }
            AppUtils.showToast(RkApplication.getInstance().getString(
                    R.string.toast_follow_failed, followTarget.profile.name));
        }

        /**
         * Taps are ignored while a request is pending. The icon is switched before the request is
         * sent and reverted by the failure callback.
         */
        private void onFollowClicked(View view) {
            if (pendingRequest == null) {
                followTarget = activity;
                if (activity.profile.following) {
                    followButton.setImageResource(R.drawable.icon_follow);
                    pendingRequest = new UnfollowRequest(activity.profile.username,
                            this::onUnfollowed,
                            this::onUnfollowFailed,
                            (BaseActivity) this.getContext());
                } else {
                    followButton.setImageResource(R.drawable.icon_following);
                    pendingRequest = new FollowRequest(activity.profile.username,
                            this::onFollowed,
                            this::onFollowFailed,
                            (BaseActivity) this.getContext());
                }
                submitRequest(pendingRequest);
            }
        }

        private void onAvatarClicked(View view) {
            // Opens the profile of the activity bound at tap time.
            this.getContext().startActivity(Intents.profileIntent(activity.profile));
        }

        private void onThumbnailClicked(View view) {
            // Opens the clip list for the bound activity's clip.
            this.getContext().startActivity(Intents.clipListByClipIntent(activity.clip));
        }

        /**
         * Fills every view from the notification and builds the sentence text with clickable name
         * and clip spans.
         */
        public void bind(Notification a) {
            this.activity = a;
            Resources res = RkApplication.getInstance().getResources();

            avatarView.setProfile(activity.profile);
            dateText.setText(AppUtils.formatRelativeTime(activity.timeCreated, 1));

            // The first bind of an unread activity shows the indicator and records its id for
            // dismissal in onDestroy. Later rebinds, such as after scrolling, find the id and hide the
            // indicator.
            if(!a.read) {
                if (shownActivityIds.contains(a.id)) {
                    readIndicator.setVisibility(View.INVISIBLE);
                } else {
                    shownActivityIds.add(a.id);
                    readIndicator.setVisibility(View.VISIBLE);
                }
            } else {
                readIndicator.setVisibility(View.INVISIBLE);
            }

            // follow (3) and friend-joined (6) activities show a follow button instead of a thumbnail
            if (a.activityType == 3 ||
                a.activityType == 6) {
                thumbnailView.setVisibility(View.INVISIBLE);
                followButton.setVisibility(View.VISIBLE);
                followButton.setImageResource(a.profile.following ?
                        R.drawable.icon_following : R.drawable.icon_follow);
            } else {
                followButton.setVisibility(View.GONE);
                thumbnailView.setVisibility(View.VISIBLE);
                // Every type other than 3 and 6 reads a.clip here for its thumbnail.
                thumbnailView.setImageUrl(a.clip.thumbnailUrl);
            }

            // Types outside 1 to 7 leave stem empty, so the sentence is just the name and a
            // period.
            String stem = "";
            if (a.activityType == 1) {
                stem = res.getString(R.string.label_activity_like_clip);
            }
            if (a.activityType == 2) {
                stem = res.getString(R.string.label_activity_comment_clip);
            }
            if (a.activityType == 3) {
                stem = res.getString(R.string.label_activity_follow_you);
            }
            if (a.activityType == 4) {
                stem = res.getString(R.string.label_activity_reclip_clip);
            }
            if (a.activityType == 5) {
                stem = res.getString(R.string.label_activity_mention_clip);
            }
            if (a.activityType == 6) {
                stem = res.getString(R.string.label_activity_friend_joined);
            }
            // The favorites label is a plural chosen by clipUpvotes, which also fills its
            // placeholder.
            if (a.activityType == 7) {
                stem = res.getQuantityString(R.plurals.label_activity_favorites,
                        a.clipUpvotes, a.clipUpvotes);
            }

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // append name
            if (a.activityType == 7) {
                builder.append(res.getString(R.string.label_activity_your));
            } else {
                String name = a.profile.name;
                builder.append(name).append(" ").append(stem);
                // The span covers only the name: a 5-character name gets a span from 0 to 5, and
                // the space and stem stay plain.
                builder.setSpan(new UserLinkSpan(a.profile),
                        0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // append clip
            if (a.activityType == 1 ||
                    a.activityType == 2 ||
                    a.activityType == 4 ||
                    a.activityType == 7) {
                String clip = res.getString(R.string.label_activity_clip);
                // The +1 skips the space appended before the label. With builder length 20 and a
                // 4-character label, the span runs from 21 to 25.
                int start = builder.length() + 1;
                builder.append(" ").append(clip);
                builder.setSpan(new ClipLinkSpan(a.clip),
                        start, start + clip.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // append comment
            if ((a.activityType == 2 ||
                    a.activityType == 5) && a.message != null) {
                // Comment and mention types with a message append a colon and the trimmed,
                // linkified message; type 7 appends its plural stem after the clip link instead.
                builder.append(": ").append(TextLinkifier.linkifyText(this.getContext(), a.message.trim()));
            } else if (a.activityType == 7) {
                builder.append(" ").append(stem);
            }

            // append ending period
            if (a.activityType != 2 &&
                    a.activityType != 5) {
                builder.append(".");
            }

            activityText.setText(builder);
        }

        /**
         * Name link that opens the stored profile; it is drawn with typeface 1 in teal, and a null
         * profile makes the tap do nothing.
         */
        private class UserLinkSpan extends ClickableSpan {

            public final Profile user;

            public UserLinkSpan(Profile u) {
                user = u;
            }

            @Override
            public void onClick(View view) {
                if (user != null) {
                    getContext().startActivity(Intents.profileIntent(user));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setTypeface(FontHelper.getTypeface(1));
                ds.setColor(ContextCompat.getColor(getContext(), R.color.teal_1));
            }
        }

        /**
         * Clip link that opens the clip list; like the name link but with typeface 0 and a fixed
         * 16-size text dimension.
         */
        private class ClipLinkSpan extends ClickableSpan {

            public final Clip clip;

            public ClipLinkSpan(Clip c) {
                clip = c;
            }

            @Override
            public void onClick(View view) {
                if (clip != null) {
                    getContext().startActivity(Intents.clipListByClipIntent(clip));
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setTypeface(FontHelper.getTypeface(0));
                ds.setColor(ContextCompat.getColor(getContext(), R.color.teal_1));
                ds.setTextSize(getResources().getDimension(R.dimen.text_size_16));
            }
        }
    }

    /**
     * Adapter over the fragment's activities field, with one ActivityRowView per visible row.
     */
    private class ActivityAdapter extends BaseAdapter {

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ActivityRowView v;
            // Rows are recycled only when the old view is already an ActivityRowView; otherwise a
            // new row is built.
            if (view instanceof ActivityRowView) {
                v = (ActivityRowView) view;
            } else {
                v = new ActivityRowView(parent.getContext());
            }

            Notification a = (Notification) getItem(pos);
            v.bind(a);

            // With 20 rows and a threshold of 5, binding positions 15 to 19 calls requestNextPage,
            // whose gates keep repeated calls from starting more than one request.
            if (pos >= getCount() - loadThreshold) {
                requestNextPage();
            }

            return v;
        }

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int pos) {
            // An out-of-range position logs an error and returns null rather than throwing.
            if (pos >= 0 && pos < activities.size()) {
                return activities.get(pos);
            }
            Log.e(TAG, "Bad position in getItem of ActivityListAdapter");
            return null;
        }

        @Override
        public long getItemId(int pos) {
            // Ids are positions, so they are not stable when rows are inserted or removed.
            return (long) pos;
        }
    }
}
