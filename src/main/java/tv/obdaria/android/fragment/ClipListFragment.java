/*
 * Shows a scrolling list of video clips loaded from one of several sources: a passed clip, a clip
 * id, a discover URL, a hashtag search, a program id or a tag. onViewCreated reads the source from
 * saved state or fragment arguments and hands it to showClip, loadClipById or loadSource. Those
 * methods reset the shared fields and start a request whose callbacks fill the clips list behind
 * ClipAdapter. Paging starts from getView, which calls loadMoreClips near the end of the list,
 * while pull-to-refresh replaces the list, and broadcast listeners keep clips and the tag header
 * in step with outside changes.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.clip.Intents;
import app.clip.ui.ClipCellView;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Clip;
import model.ClipDetails;
import model.Discover;
import model.PageInfo;
import model.Profile;
import model.Tag;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import api.request.ApiRequest;
import api.request.ClipListRequest;
import api.request.ClipRequest;
import api.request.ClipSearchRequest;
import api.request.ClipTagRequest;
import api.request.ClipsUrlRequest;
import api.request.FollowRequest;
import api.request.UnfollowRequest;

import result.ClipPage;

import app.api.AppUtils;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkNetworkImageView;
import tv.obdaria.android.view.RobotoTextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Clip loads go out through startRequest and follow toggles through submitRequest; both are
 * inherited from BaseListFragment.
 */
public final class ClipListFragment extends BaseListFragment
{
    private static final String TAG = AppUtils.buildLogTag(ClipListFragment.class);

    /**
     * Argument keys are read only in onViewCreated, and only when there is no saved state and no
     * source already set on this instance.
     */
    private static final String ARG_SOURCE = "source";
    private static final String ARG_CLIP = "clip";
    private static final String ARG_ID = "id";
    private static final String ARG_QUERY = "query";
    /**
     * ARG_PROGRAM_ID and STATE_PROGRAM_ID share the same string, which works because arguments and
     * saved state live in separate bundles.
     */
    private static final String ARG_PROGRAM_ID = "id_2";
    private static final String ARG_TAG = "tag";
    private static final String ARG_DISCOVER = "discover";

    /**
     * The STATE_ keys are written in onSaveInstanceState and read back in onViewCreated. The
     * clips, URL, count and flag entries are written only when STATE_RESET is false.
     */
    private static final String STATE_SOURCE = "source";
    private static final String STATE_QUERY = "query";
    private static final String STATE_URL = "url";
    private static final String STATE_COUNT = "count";
    private static final String STATE_CLIPS = "clips";
    private static final String STATE_RESET = "reset";
    private static final String STATE_INITIALIZED = "initialized";
    private static final String STATE_LOADED = "loaded";
    private static final String STATE_ID = "id";
    private static final String STATE_TAG = "tag";
    private static final String STATE_DISCOVER = "discover";
    private static final String STATE_PROGRAM_ID = "id_2";

    /**
     * The source value selects which request createRequest builds. It also decides how progress
     * and the no-data header are shown: SOURCE_TAG uses list footer and header views, and every
     * other source uses the full progressLayout overlay.
     */
    private static final int SOURCE_NONE = 0;
    private static final int SOURCE_CLIP = 1;
    private static final int SOURCE_CLIP_ID = 2;
    private static final int SOURCE_DISCOVER = 3;
    private static final int SOURCE_SEARCH = 4;
    private static final int SOURCE_PROGRAM = 5;
    private static final int SOURCE_TAG = 6;

    /**
     * These are compared with tag.type in ClipAdapter.getView to hide the callsign or program line
     * on cells while a network or show tag is listed.
     */
    private static final String PROGRAM_TYPE_NETWORK = "network";
    private static final String PROGRAM_TYPE_SHOW = "show";

    /**
     * initialized becomes true once the first load finishes, whether it succeeded or failed, while
     * loaded becomes true only on success. showNoData picks its message from loaded.
     */
    private boolean initialized = false;
    private boolean loaded = false;
    private int source = SOURCE_NONE;
    /**
     * query holds the hashtag for SOURCE_SEARCH, the tag's followId for SOURCE_TAG and a request
     * URL for SOURCE_DISCOVER.
     */
    private String query;
    private String clipId;
    /**
     * clipCount is the total the server last reported for the list. onMoreClipsLoaded compares the
     * newer total with it to detect items added since the earlier page.
     */
    private int clipCount = 0;
    private int programId;
    /**
     * A null nextPageUrl means there are no more pages, and loadMoreClips then does nothing.
     */
    private URL nextPageUrl;
    private Tag tag;
    private Discover discover;

    private FrameLayout noDataHeader;
    private FrameLayout footerProgress;
    private RobotoTextView tryAgainText;
    private FrameLayout progressLayout;
    private RefreshingListView clipList;
    private RelativeLayout tagHeader;
    private RobotoTextView followButton;

    /**
     * followRequest is non-null while a follow or unfollow is in flight, and onFollowClick ignores
     * taps during that time.
     */
    private ApiRequest<?> followRequest;
    /**
     * clipRequest tracks the one pending clip request. Every success and error callback clears it,
     * and loadMoreClips starts only while it is null.
     */
    private ApiRequest<?> clipRequest;

    /**
     * These limits are read from integer resources in onAttach, before any view or request exists.
     */
    private int pageSize;
    private int loadThreshold;
    private long retryIntervalMillis;
    private int maxSavedClips;

    /**
     * lastFailureMillis is the wall-clock time of the last failed page load. At zero, the
     * elapsed-time check in loadMoreClips passes at once.
     */
    private long lastFailureMillis = 0;
    private Clip.ClipListener clipListener;
    private Tag.TagChangeListener tagListener;
    private Profile.ProfileChangeListener profileListener;

    /**
     * The adapter reads the clips field directly, so every change to clips must be followed by
     * notifyDataSetChanged.
     */
    private final ClipAdapter adapter = new ClipAdapter();
    private final ArrayList<Clip> clips = new ArrayList<>();

    /**
     * scrollState is kept up to date by the scroll listener set in onViewCreated and read by
     * recycleClipView.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Builds the first-page request for the current source, wired to the given callbacks. It
     * returns null for SOURCE_NONE, SOURCE_CLIP and SOURCE_CLIP_ID, and callers treat null as "no
     * data".
     */
    @SuppressWarnings("unchecked")
    private ApiRequest<?> createRequest(Response.Listener<ClipPage<Clip>> listener, Response.ErrorListener errorListener)
    {
        ApiRequest<?> request = null;

        if (source == SOURCE_TAG)
        {
            // Tag lists are requested by the query field, which onViewCreated fills with the tag's
            // followId.
            request = new ClipTagRequest(query, listener, errorListener, (BaseActivity) getContext());
        }
        else if (source == SOURCE_SEARCH)
        {
            ClipSearchRequest searchRequest = new ClipSearchRequest(listener, errorListener, (BaseActivity) getContext());

            // Without a hashtag the search request is still returned and sent, with the missing
            // query only logged.
            if (query != null)
            {
                searchRequest.setHashtag(query);
            }
            else
            {
                Log.e(TAG, "No query");
            }

            request = searchRequest;
        }
        else if (source == SOURCE_DISCOVER)
        {
            // For SOURCE_DISCOVER the query holds a URL. The page size is appended to its query string
            // with ? or & as needed, and the result is written back to the query field.
            query += (query.contains("?") ? "&" : "?") + "page_size=" + pageSize;
            request = new ClipListRequest(query, listener, errorListener, (BaseActivity) getContext());
        }
        else if (source == SOURCE_PROGRAM)
        {
            ClipSearchRequest searchRequest = new ClipSearchRequest(listener, errorListener, (BaseActivity) getContext());

            // A programId of zero counts as unset, so the search then runs without a program
            // filter.
            if (programId != 0)
            {
                searchRequest.setProgram(programId);
            }
            else
            {
                Log.e(TAG, "No program");
            }

            request = searchRequest;
        }
        else
        {
            // SOURCE_CLIP and SOURCE_CLIP_ID end here too. They load through requestClipById, and
            // null is returned.
            Log.e(TAG, "No source");
        }

        // Discover requests carry the page size in the URL, so setPageSize is skipped for them.
        if (request != null && source != SOURCE_DISCOVER)
        {
            request.setPageSize(pageSize);
        }

        return request;
    }

    /**
     * For SOURCE_TAG, inflates and fills the tag header on first use and reuses it afterwards,
     * then refreshes the follow button on every call. Tag details are bound only at inflation, so
     * later tag changes reach the header only through the follow button.
     */
    private void updateHeader()
    {
        if (source == SOURCE_TAG)
        {
            if (tagHeader == null)
            {
                tagHeader = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.list_header_show, clipList, false);
                followButton = (RobotoTextView) tagHeader.findViewById(R.id.text_follow);

                followButton.setOnClickListener(v -> onFollowClick(v));

                TextView nameView = (RobotoTextView) tagHeader.findViewById(R.id.text_name);
                TextView subNameView = (RobotoTextView) tagHeader.findViewById(R.id.text_sub_name);
                TextView descriptionView = (RobotoTextView) tagHeader.findViewById(R.id.text_description);
                TextView clipsCountView = (RobotoTextView) tagHeader.findViewById(R.id.text_clips_count);
                TextView playsCountView = (RobotoTextView) tagHeader.findViewById(R.id.text_plays_count);
                TextView sharesCountView = (RobotoTextView) tagHeader.findViewById(R.id.text_shares_count);
                RkNetworkImageView logoView = (RkNetworkImageView) tagHeader.findViewById(R.id.image_logo);

                nameView.setText(tag.name);
                clipsCountView.setText(AppUtils.formatCount(tag.numClips));
                playsCountView.setText(AppUtils.formatCount(tag.numPlays));
                sharesCountView.setText(AppUtils.formatCount(tag.numShares));

                // When the tag has a website, both the name (tinted as a link) and the logo open
                // it in the browser.
                if (tag.websiteUrl != null)
                {
                    View.OnClickListener linkClickListener = v -> openTagUrl(v);

                    nameView.setTextColor(ContextCompat.getColor(requireContext(), R.color.teal_2));
                    nameView.setOnClickListener(linkClickListener);

                    logoView.setOnClickListener(linkClickListener);
                }

                if (!TextUtils.isEmpty(tag.description))
                {
                    descriptionView.setText(tag.description);
                    descriptionView.setVisibility(View.VISIBLE);
                }
                if (tag.logoUrl != null)
                {
                    logoView.setImageUrl(tag.logoUrl.toString());
                }
                // For a team tag the first nested tag is shown as a sub-name, and tapping it opens
                // a clip list for that tag.
                if (tag.type.equals("team"))
                {
                    if (tag.tags != null && tag.tags.size() > 0)
                    {
                        final Tag team = tag.tags.get(0);

                        subNameView.setText(team.name);
                        subNameView.setVisibility(View.VISIBLE);
                        subNameView.setOnClickListener(v -> onTeamClick(team, v));
                    }
                }
            }

            updateFollowButton(tag.following);

            // The header is added only while the list has fewer than two header views, so repeated
            // calls do not stack it. showNoData uses a limit of three for tag lists, which leaves
            // room for the no-data header below this one.
            if (clipList.getHeaderViewsCount() < 2)
            {
                clipList.addHeaderView(tagHeader, null, false);
            }
        }
        else
        {
            clipList.removeHeaderView(tagHeader);
        }
    }

    /**
     * onFollowClick already showed "following" before sending, so a failed follow puts the button
     * back to "follow" and shows a toast naming the tag.
     */
    private void onFollowError(VolleyError error)
    {
        Log.e(TAG, "Error following tag", error);

        followRequest = null;

        AppUtils.showToast(RkApplication.getInstance().getString(R.string.toast_follow_failed, tag.name));
        updateFollowButton(false);
    }

    /**
     * The button is switched before the request is sent, and the error callbacks switch it back.
     * tag.following itself flips only in the success callbacks, so a second tap while
     * followRequest is pending is ignored.
     */
    private void onFollowClick(View view)
    {
        if (followRequest == null)
        {
            if (tag.following)
            {
                updateFollowButton(false);
                followRequest = new UnfollowRequest(tag.followId, v -> onUnfollowSuccess(v), u -> onUnfollowError(u), (BaseActivity) getContext());
            }
            else
            {
                updateFollowButton(true);
                followRequest = new FollowRequest(tag.followId, v -> onFollowSuccess(v), u -> onFollowError(u), (BaseActivity) getContext());
            }

            submitRequest(followRequest);
        }
    }

    private void openTagUrl(View view)
    {
        // This is reached only through listeners that updateHeader sets when websiteUrl is
        // non-null.
        AppUtils.openUrlInBrowser(getActivity(), tag.websiteUrl.toString());
    }

    private void onTeamClick(Tag team, View view)
    {
        startActivity(Intents.clipListByTagIntent(team));
    }

    /**
     * On success the tag is replaced by its toggled copy, and the change is announced through
     * notifyChanged and broadcastFollowChange. The tagListener in this fragment then updates the
     * button from the new value.
     */
    private void onUnfollowSuccess(Void v)
    {
        followRequest = null;
        tag = tag.toggleFollowing();
        tag.notifyChanged();
        Tag.broadcastFollowChange(false);
    }

    private void onUnfollowError(VolleyError error)
    {
        Log.e(TAG, "Error unfollowing tag", error);

        followRequest = null;

        AppUtils.showToast(RkApplication.getInstance().getString(R.string.toast_unfollow_failed, tag.name));
        updateFollowButton(true);
    }

    private void onFollowSuccess(Void v)
    {
        followRequest = null;
        tag = tag.toggleFollowing();
        tag.notifyChanged();
        Tag.broadcastFollowChange(true);
    }

    /**
     * Handles the first page for list sources. It records the total and the next page URL, then
     * appends the clips or shows the no-data header. Pull-to-refresh is enabled in both branches,
     * here or inside showNoData.
     */
    private void onClipsLoaded(ClipPage page)
    {
        clipRequest = null;
        initialized = true;
        loaded = true;

        PageInfo pageInfo = page.pageInfo;

        clipCount = pageInfo.count;
        nextPageUrl = pageInfo.nextUrl;

        hideProgress();

        if (page.clips.size() > 0)
        {
            clips.addAll(page.clips);
            adapter.notifyDataSetChanged();
            clipList.setRefreshEnabled(true);
        }
        else
        {
            showNoData();
        }
    }

    private void onClipsError(VolleyError error)
    {
        Log.e(TAG, "Error getting clips", error);

        clipRequest = null;
        initialized = true;

        hideProgress();
        showNoData();
    }

    /**
     * Appends a following page. A rise in the server total is taken as items shifted in from the
     * earlier page, and that many leading items are skipped. Example with pageSize 20: clipCount
     * 40 and a new total 43 give newClips 3, so the first 3 items are skipped and clipCount
     * becomes 43. A new total of 70 gives 30, more than a page, so all 20 items are dropped and
     * clipCount becomes 60.
     */
    private void onMoreClipsLoaded(ClipPage page)
    {
        clipRequest = null;
        clipList.removeFooterView(footerProgress);

        // A successful page clears the failure time, so the next scroll can load without waiting
        // for the retry interval.
        lastFailureMillis = 0;

        PageInfo pageInfo = page.pageInfo;
        nextPageUrl = pageInfo.nextUrl;

        int start = 0;

        if (pageInfo.count > clipCount)
        {
            int newClips = pageInfo.count - clipCount;

            if (newClips <= pageSize)
            {
                // Skip as many leading items as the total count grew by
                start = newClips;
                clipCount = pageInfo.count;
            }
            else
            {
                // Growth exceeds a page, drop the whole page and count it as received
                start = page.clips.size();
                clipCount += start;
            }
        }

        clips.addAll(page.clips.subList(start, page.clips.size()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Stores the failure time, so loadMoreClips waits retryIntervalMillis before trying again. For
     * example, with 5000 ms, a failure at time T blocks further page loads until more than T+5000
     * has passed.
     */
    private void onMoreClipsError(VolleyError error)
    {
        Log.e(TAG, "Error getting clips", error);

        clipRequest = null;
        clipList.removeFooterView(footerProgress);

        lastFailureMillis = System.currentTimeMillis();

        AppUtils.showShortToast(R.string.toast_load_clips_failed);
    }

    /**
     * Stops playback in every visible cell. Header and footer children are not ClipCellView, so
     * their cast throws and they are skipped. It is called on pause, when the fragment is hidden
     * and before a refresh.
     */
    private void releaseVisibleViews()
    {
        if (clipList != null)
        {
            int visible = clipList.getChildCount();

            for (int i = 0; i < visible; ++i)
            {
                try
                {
                    ClipCellView view = (ClipCellView)clipList.getChildAt(i);
                    view.resetPlayback();
                }
                catch (ClassCastException ignored)
                {
                }
            }
        }
    }

    /**
     * Called by the list's recycler listener. While the list scrolls, every recycled cell is
     * reset. When the list is idle, the cell's stored adapter position plus the header count is
     * compared with the visible range, and the cell is reset only outside it. Example: tag 5 with
     * 1 header gives position 6, which stays playing if positions 3 to 8 are visible. No reset
     * happens when the range holds one row or none.
     */
    private void recycleClipView(View view)
    {
        try
        {
            ClipCellView clipView = (ClipCellView) view;

            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
            {
                clipView.resetPlayback();
            }
            else
            {
                int viewPosition = (int) clipView.getTag() + clipList.getHeaderViewsCount();
                int visibleFirst = Math.max(clipList.getFirstVisiblePosition(), 0);
                int visibleLast = Math.max(clipList.getLastVisiblePosition(), 0);

                // Only reset views that lie outside the visible range
                if (visibleLast > visibleFirst && (viewPosition < visibleFirst || viewPosition > visibleLast))
                {
                    clipView.resetPlayback();
                }
            }
        }
        catch (ClassCastException ignored)
        {
        }
    }

    /**
     * Replaces the whole list with the fetched clip. Clearing first keeps the clip that showClip
     * displayed earlier from appearing twice.
     */
    private void onClipLoaded(Clip clip)
    {
        clipRequest = null;
        initialized = true;
        loaded = true;

        hideProgress();

        clips.clear();
        clips.add(clip);
        adapter.notifyDataSetChanged();

        clipList.completeRefresh();
        clipList.setRefreshEnabled(true);
    }

    /**
     * A missing response (no HTTP reply) or a 404 keeps the screen, showing either a toast or the
     * no-data header. Any other status code shows a toast and closes the activity.
     */
    private void onClipLoadError(VolleyError error)
    {
        clipRequest = null;
        initialized = true;

        clipList.completeRefresh();
        hideProgress();

        NetworkResponse response = error.networkResponse;

        if (response == null || response.statusCode == HttpURLConnection.HTTP_NOT_FOUND)
        {
            if (clips.size() > 0)
            {
                // A clip is already showing, so just show a toast
                AppUtils.showShortToast(R.string.toast_load_clip_failed);
            }
            else
            {
                showNoData();
            }
        }
        else
        {
            AppUtils.showShortToast(R.string.toast_unavailable_clip);
            getActivity().finish();
        }
    }

    /**
     * Shows the passed clip at once with refresh enabled, then fetches it again by id.
     * onClipLoaded then swaps in the fresh copy.
     */
    private void showClip(Clip clip)
    {
        source = SOURCE_CLIP;
        query = null;
        programId = 0;
        // For single-clip sources, clipId holds the id that requestClipById fetches.
        clipId = clip.id;
        initialized = true;
        loaded = true;
        lastFailureMillis = 0;

        clipList.setRefreshEnabled(true);
        clipList.removeHeaderView(noDataHeader);

        hideProgress();

        nextPageUrl = null;
        clipCount = 1;

        clips.add(clip);
        adapter.notifyDataSetChanged();

        requestClipById();
    }

    /**
     * Nothing can be shown yet, so the progress overlay appears and refresh stays disabled until
     * onClipLoaded or onClipLoadError.
     */
    private void loadClipById(String clipId)
    {
        source = SOURCE_CLIP_ID;
        query = null;
        programId = 0;
        this.clipId = clipId;
        initialized = false;
        loaded = false;
        lastFailureMillis = 0;

        showProgress();
        clipList.removeHeaderView(noDataHeader);
        clipList.setRefreshEnabled(false);

        nextPageUrl = null;
        clipCount = 1;

        clips.clear();
        adapter.notifyDataSetChanged();

        requestClipById();
    }

    /**
     * Switches to a list source. All paging state is reset, the progress indicator and header are
     * set for the new source, and the first-page request is started. The source must be assigned
     * before showProgress and updateHeader, because both branch on it.
     */
    private void loadSource(int source, String query, int programId)
    {
        this.source = source;
        this.query = query;
        this.programId = programId;
        initialized = false;
        loaded = false;
        lastFailureMillis = 0;

        // Cancelling stops a request for the earlier source from delivering its clips into the
        // list that is being rebuilt.
        if (clipRequest != null)
        {
            clipRequest.cancel();
        }

        showProgress();
        clipList.removeHeaderView(noDataHeader);
        clipList.setRefreshEnabled(false);
        updateHeader();

        nextPageUrl = null;
        clipCount = 0;

        clips.clear();
        adapter.notifyDataSetChanged();

        clipRequest = createRequest(c -> onClipsLoaded(c), e -> onClipsError(e));

        if (clipRequest != null)
        {
            startRequest(clipRequest);
        }
        else
        {
            Log.e(TAG, "No data");
            showNoData();
        }
    }

    @SuppressWarnings("unchecked")
    private void loadMoreClips()
    {
        // A page is loaded only when three things hold: there is a next URL, no other clip request
        // is pending, and the retry interval has passed since the last failure.
        if (nextPageUrl != null && clipRequest == null && System.currentTimeMillis() - lastFailureMillis > retryIntervalMillis)
        {
            // The progress footer shown here is removed again in onMoreClipsLoaded or
            // onMoreClipsError.
            clipList.addFooterView(footerProgress, null, false);

            Response.Listener listener = (Response.Listener<ClipPage>) page -> onMoreClipsLoaded(page);
            Response.ErrorListener errorListener = e -> onMoreClipsError(e);

            // The next-page URL comes from the server as a whole URL, so no page size or source
            // filter is added to it.
            clipRequest = new ClipsUrlRequest(nextPageUrl, listener, errorListener);
            startRequest(clipRequest);
        }
    }

    /**
     * Fetches the clip named by clipId and stores the request in clipRequest. Both callbacks clear
     * the field again.
     */
    private void requestClipById()
    {
        clipRequest = new ClipRequest(clipId,
                c -> onClipLoaded(c),
                e -> onClipLoadError(e),
                (BaseActivity)getContext());

        startRequest(clipRequest);
    }

    /**
     * Tag lists show progress as a list footer so the tag header stays visible. Other sources hide
     * the overlay layout.
     */
    private void hideProgress()
    {
        if (source == SOURCE_TAG)
        {
            clipList.removeFooterView(footerProgress);
        }
        else
        {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the no-data header once, in a light or dark layout depending on the source at that
     * moment. The text asks to refresh if data loaded before and reports a load failure otherwise.
     * Refresh is enabled so the user can retry by pulling.
     */
    private void showNoData()
    {
        if (noDataHeader == null)
        {
            if (source == SOURCE_TAG)
            {
                noDataHeader = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.list_header_no_data, clipList, false);
            }
            else
            {
                noDataHeader = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.list_header_no_data_dark, clipList, false);
            }

            tryAgainText = (RobotoTextView) noDataHeader.findViewById(R.id.text_try_again);
        }

        tryAgainText.setText(loaded ? R.string.alert_refresh_clips : R.string.alert_unable_to_load);

        // Tag lists allow up to three header views because the tag header is already one of them.
        // Other sources use the custom header slot and resize it after adding.
        if (source == SOURCE_TAG)
        {
            if (clipList.getHeaderViewsCount() < 3)
            {
                noDataHeader.setBackgroundResource(R.color.background);
                clipList.addHeaderView(noDataHeader, null, false);
            }
        }
        else
        {
            if (clipList.getHeaderViewsCount() < 2)
            {
                noDataHeader.setBackgroundResource(android.R.color.transparent);
                clipList.addCustomHeaderView(noDataHeader, null, false);
                clipList.resizeCustomHeader();
            }
        }

        clipList.setRefreshEnabled(true);
    }

    private void showProgress()
    {
        if (source == SOURCE_TAG)
        {
            clipList.addFooterView(footerProgress);
        }
        else
        {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing until updateHeader has inflated the tag header, so it is safe to call for any
     * source.
     */
    private void updateFollowButton(boolean following)
    {
        if (tagHeader != null)
        {
            if (following)
            {
                followButton.setText(R.string.button_following);
                followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_following, 0, 0);
            }
            else
            {
                followButton.setText(R.string.button_follow);
                followButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_follow, 0, 0);
            }
        }
    }

    /**
     * Playback stops as soon as the fragment is marked not visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser)
        {
            releaseVisibleViews();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        releaseVisibleViews();
    }

    /**
     * Always saves the source identity. The clip list and paging state are saved only for up to
     * maxSavedClips items. Beyond that, STATE_RESET makes restore skip those values, so in a new
     * instance initialized stays false and onViewCreated reloads from the source.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_SOURCE, source);
        outState.putString(STATE_QUERY, query);
        outState.putString(STATE_ID, clipId);
        outState.putInt(STATE_PROGRAM_ID, programId);
        outState.putParcelable(STATE_TAG, tag);
        outState.putParcelable(STATE_DISCOVER, discover);

        if (clips.size() <= maxSavedClips)
        {
            outState.putParcelableArrayList(STATE_CLIPS, clips);
            outState.putSerializable(STATE_URL, nextPageUrl);
            outState.putInt(STATE_COUNT, clipCount);
            outState.putBoolean(STATE_INITIALIZED, initialized);
            outState.putBoolean(STATE_LOADED, loaded);
            outState.putBoolean(STATE_RESET, false);
        }
        else
        {
            // There are too many clips to bundle, force a reload
            outState.putBoolean(STATE_RESET, true);
        }
    }

    /**
     * Sets up the list, then restores or starts loading by one of three paths. Saved state is used
     * if present. Otherwise, if a source is already set, this instance kept its fields while its
     * view was rebuilt. Otherwise the arguments are read. After that, the broadcast listeners are
     * registered.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        clipList.addFooterView(new View(getContext()), null, false);
        clipList.setAdapter(adapter);
        clipList.setRefreshEnabled(false);
        clipList.setOnRefreshRequestListener(new RefreshListener());
        // Recycled cells pass through recycleClipView so that off-screen cells stop playing.
        clipList.setRecyclerListener(view1 -> recycleClipView(view1));
        clipList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // The scroll state is stored so recycleClipView can tell scrolling from idle.
                ClipListFragment.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount)
            {
            }
        });

        if (savedInstanceState != null)
        {
            source = savedInstanceState.getInt(STATE_SOURCE);
            query = savedInstanceState.getString(STATE_QUERY);
            clipId = savedInstanceState.getString(STATE_ID);
            programId = savedInstanceState.getInt(STATE_PROGRAM_ID);
            tag = savedInstanceState.getParcelable(STATE_TAG);
            discover = savedInstanceState.getParcelable(STATE_DISCOVER);

            // When reset was requested, the paging fields keep their defaults and initialized
            // stays false, which leads to a reload below.
            if (!savedInstanceState.getBoolean(STATE_RESET))
            {
                nextPageUrl = (URL) savedInstanceState.getSerializable(STATE_URL);
                clipCount = savedInstanceState.getInt(STATE_COUNT);
                initialized = savedInstanceState.getBoolean(STATE_INITIALIZED);
                loaded = savedInstanceState.getBoolean(STATE_LOADED);
            }

            // When initialized was restored as true, STATE_CLIPS was written in the same branch of
            // onSaveInstanceState, so the list can be read back. An empty list means the earlier
            // load found nothing.
            if (initialized)
            {
                ArrayList<Clip> restoredClips;
                restoredClips = savedInstanceState.getParcelableArrayList(STATE_CLIPS);

                if (!restoredClips.isEmpty())
                {
                    clips.addAll(restoredClips);
                    adapter.notifyDataSetChanged();
                    clipList.setRefreshEnabled(true);

                    if (tag != null)
                    {
                        updateHeader();
                    }
                }
                else
                {
                    showNoData();
                }
            }
            else if (source != SOURCE_NONE)
            {
                // A load was still pending when the state was saved, so it is started again for
                // the same source.
                if (source == SOURCE_CLIP_ID)
                {
                    loadClipById(clipId);
                }
                else
                {
                    loadSource(source, query, programId);
                }
            }
        }
        else if (source != SOURCE_NONE)
        {
            // The fields still hold the loaded clips, and only the view state is rebuilt. If
            // initialized is false, the pending request's callbacks will fill the list.
            if (initialized)
            {
                if (clips.isEmpty())
                {
                    showNoData();
                }
                else
                {
                    clipList.setRefreshEnabled(true);

                    if (tag != null)
                    {
                        updateHeader();
                    }
                }
            }
        }
        else
        {
            // First creation: the source and its inputs come from the arguments.
            Bundle args = getArguments();

            if (args != null)
            {
                source = args.getInt(ARG_SOURCE);
                clipId = args.getString(ARG_ID);
                query = args.getString(ARG_QUERY);
                programId = args.getInt(ARG_PROGRAM_ID);
                tag = args.getParcelable(ARG_TAG);
                discover = args.getParcelable(ARG_DISCOVER);

                // Later assignments win. A discover query overrides a tag's followId, which
                // overrides ARG_QUERY.
                if (tag != null)
                {
                    query = tag.followId;
                }
                if (discover != null)
                {
                    query = discover.query;
                }

                // SOURCE_CLIP uses the parcelled clip directly. Every other value goes to
                // loadSource, which shows the no-data header when createRequest returns null.
                if (source == SOURCE_CLIP)
                {
                    Clip clip = args.getParcelable(ARG_CLIP);
                    showClip(clip);
                }
                else if (source == SOURCE_CLIP_ID)
                {
                    loadClipById(clipId);
                }
                else
                {
                    loadSource(source, query, programId);
                }
            }
        }

        // Each listener is created only while its field is null. onDestroyView clears the fields,
        // so every new view registers exactly one set.
        if (clipListener == null)
        {
            clipListener = new Clip.ClipListener()
            {
                @Override
                public void onClipDeleted(Clip clip)
                {
                    // Removes the first clip whose id matches and stops there.
                    for (int i = 0, count = clips.size(); i < count; ++i)
                    {
                        if (clips.get(i).id.equals(clip.id))
                        {
                            clips.remove(i);
                            adapter.notifyDataSetChanged();

                            // The last clip was deleted, close the activity
                            if (clips.size() == 0)
                            {
                                getActivity().finish();
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onClipUpdated(Clip clip, boolean f)
                {
                    // Swaps in the updated clip at the first matching id. The boolean argument is
                    // not used here.
                    for (int i = 0, count = clips.size(); i < count; ++i)
                    {
                        if (clips.get(i).id.equals(clip.id))
                        {
                            clips.set(i, clip);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            };

            Clip.addListener(getContext(), clipListener);
        }

        if (tagListener == null)
        {
            tagListener = new Tag.TagChangeListener()
            {
                @Override
                public void onTagChanged(Tag t)
                {
                    // When the changed tag is the one this list shows, the field and the follow
                    // button are updated. Each clip is then checked against the changed tag in
                    // four places: network, detail tags, show and show teams.
                    boolean changed = false;

                    if (t.equals(tag))
                    {
                        tag = t;
                        updateFollowButton(tag.following);
                    }

                    for (int i = 0, count = clips.size(); i < count; ++i)
                    {
                        Clip clip = clips.get(i);

                        // A network tag match replaces the clip with a copy that carries the new
                        // following flag.
                        if (t.equals(clip.schedule.station.network))
                        {
                            clips.set(i, clip.withNetworkTag(t.following));
                            changed = true;
                        }

                        // details.tags and tag.tags are changed in place. Channel and show tag
                        // changes instead replace the clip in the list.
                        ClipDetails details = clip.schedule.details;

                        if (details.tags != null)
                        {
                            for (int j = 0, tagCount = details.tags.size(); j < tagCount; ++j)
                            {
                                Tag existingTag = details.tags.get(j);

                                if (t.equals(existingTag))
                                {
                                    details.tags.set(j, existingTag.withFollowing(t.following));
                                    changed = true;
                                    break;
                                }
                            }
                        }

                        // This local tag shadows the field. It holds the clip's show tag, whose
                        // team tags are updated in place when the show itself does not match.
                        Tag tag = details.show;

                        if (t.equals(tag))
                        {
                            clips.set(i, clip.withShowTag(t.following));
                            changed = true;
                        }
                        else if (tag != null && tag.tags != null)
                        {
                            for (int j = 0, teamCount = tag.tags.size(); j < teamCount; ++j)
                            {
                                Tag team = tag.tags.get(j);

                                if (t.equals(team))
                                {
                                    tag.tags.set(j, team.withFollowing(t.following));
                                    changed = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (changed)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            Tag.addListener(getContext(), tagListener);
        }

        if (profileListener == null)
        {
            profileListener = new Profile.ProfileChangeListener()
            {
                @Override
                public void onProfileChanged(Profile profile)
                {
                    // Every clip owned by the changed profile is replaced with a copy carrying the
                    // new profile, and the adapter is notified once at the end.
                    boolean changed = false;

                    for (int i = 0, count = clips.size(); i < count; ++i)
                    {
                        Clip clip = clips.get(i);

                        if (clip.owner.id == profile.id)
                        {
                            clips.set(i, clip.withOwner(profile));
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            };

            Profile.addListener(getContext(), profileListener);
        }
    }

    /**
     * Reads the list limits from resources on attach, so pageSize, loadThreshold,
     * retryIntervalMillis and maxSavedClips are set before onViewCreated first uses them.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Resources res = getResources();
        pageSize = res.getInteger(R.integer.list_page_size);
        loadThreshold = res.getInteger(R.integer.list_page_load_threshold);
        retryIntervalMillis = res.getInteger(R.integer.list_page_retry_millis);
        maxSavedClips = res.getInteger(R.integer.clip_list_saved_instance_max);
    }

    /**
     * footerProgress is inflated with clipList as parent for its layout params but is not
     * attached. showProgress and loadMoreClips add it when needed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_clip_list, container, false);

        clipList = (RefreshingListView) view.findViewById(android.R.id.list);
        progressLayout = (FrameLayout) view.findViewById(R.id.layout_progress);
        footerProgress = (FrameLayout) inflater.inflate(R.layout.list_item_progress, clipList, false);

        return view;
    }

    /**
     * Unregisters all three listeners and clears the fields, so the next onViewCreated registers
     * new ones.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (clipListener != null)
        {
            Broadcaster.getInstance(getActivity()).unregisterReceiver(clipListener);
            clipListener = null;
        }

        if (tagListener != null)
        {
            Broadcaster.getInstance(getActivity()).unregisterReceiver(tagListener);
            tagListener = null;
        }

        if (profileListener != null)
        {
            Broadcaster.getInstance(getActivity()).unregisterReceiver(profileListener);
            profileListener = null;
        }
    }

    /**
     * Positions here index clips directly. Header and footer views are handled by the list itself
     * and are not counted.
     */
    private class ClipAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return clips.size();
        }

        @Override
        public Object getItem(int position)
        {
            Object item = null;

            // An out-of-range position is logged and yields null rather than throwing.
            if (position >= 0 && position < clips.size())
            {
                item = clips.get(position);
            }
            else
            {
                Log.e(TAG, "Bad position");
            }

            return item;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ClipCellView cellView;

            // Only a ClipCellView is reused. Callsign and program visibility are set once when a
            // cell is created and are not reset when it is reused.
            if (view instanceof ClipCellView)
            {
                cellView = (ClipCellView) view;
            }
            else
            {
                cellView = new ClipCellView(parent.getContext());
                cellView.setCallsignEnabled(!(source == SOURCE_TAG && tag.type.equals(PROGRAM_TYPE_NETWORK)));
                cellView.setProgramEnabled(!(source == SOURCE_TAG && tag.type.equals(PROGRAM_TYPE_SHOW)) && source != SOURCE_PROGRAM);
            }

            cellView.setClip((Clip) getItem(position));
            // The view tag stores the adapter position, which recycleClipView adds to the header
            // count.
            cellView.setTag(position);

            // Drawing a row within loadThreshold of the end asks for the next page. For example,
            // with 40 clips and a threshold of 5, rows 35 to 39 trigger it, and the guards in
            // loadMoreClips prevent duplicate requests.
            if (position >= getCount() - loadThreshold)
            {
                loadMoreClips();
            }

            return cellView;
        }
    }

    /**
     * Handles pull-to-refresh by reloading the first page or the single clip and replacing what is
     * shown.
     */
    private class RefreshListener implements RefreshingListView.OnRefreshRequestListener
    {
        @SuppressWarnings("unchecked")
        @Override
        public void onRefresh()
        {
            releaseVisibleViews();

            // The progress footer belongs to a pending page load, so it is removed together with
            // the cancelled request.
            if (clipRequest != null)
            {
                // Cancel the pending request
                clipRequest.cancel();
                clipList.removeFooterView(footerProgress);
            }

            if (source == SOURCE_CLIP || source == SOURCE_CLIP_ID)
            {
                // Single clip sources just reload the clip
                requestClipById();
            }
            else
            {
                // The tag header is re-added or removed before the reload so it matches the
                // current source.
                updateHeader();

                Response.Listener listener = (Response.Listener<ClipPage>) page -> onRefreshLoaded(page);
                Response.ErrorListener errorListener = e -> onRefreshError(e);

                clipRequest = createRequest(listener, errorListener);

                if (clipRequest != null)
                {
                    startRequest(clipRequest);
                }
                else
                {
                    Log.e(TAG, "No data");
                    clipList.completeRefresh();
                    AppUtils.showShortToast(R.string.toast_load_clips_failed);
                }
            }
        }

        /**
         * Replaces the whole list with the fresh first page, and paging continues from that page's
         * next URL. A non-empty result removes the no-data header, and an empty one shows it.
         */
        private void onRefreshLoaded(ClipPage page)
        {
            clipRequest = null;
            loaded = true;

            clipList.completeRefresh();

            nextPageUrl = page.pageInfo.nextUrl;
            clipCount = page.pageInfo.count;

            clips.clear();
            clips.addAll(page.clips);
            adapter.notifyDataSetChanged();

            if (page.clips.size() > 0)
            {
                clipList.removeHeaderView(noDataHeader);
            }
            else
            {
                showNoData();
            }
        }

        /**
         * The refresh spinner is stopped and the list is left unchanged. A toast appears only when
         * data loaded before, since otherwise the no-data header already reports the failure.
         */
        private void onRefreshError(VolleyError error)
        {
            Log.e(TAG, "Error getting clips", error);

            clipRequest = null;
            clipList.completeRefresh();

            if (loaded)
            {
                AppUtils.showShortToast(R.string.toast_load_clips_failed);
            }
        }
    }
}
