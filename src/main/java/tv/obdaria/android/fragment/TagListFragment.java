package tv.obdaria.android.fragment;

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

import api.request.ApiRequest;
import api.request.GenresRequest;
import api.request.ShowTagsRequest;
import api.request.TagsRequest;

import app.api.AppUtils;
import app.clip.AttrIds;
import app.clip.Services;
import app.clip.ui.TagItemView;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Tag;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import result.ClipPage;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RefreshingListView;

import java.net.URL;
import java.util.ArrayList;

/**
 * Fragment that lists tags from one of several sources. Source 0 means none is set, and
 * createRequest then returns null. Loading is paged: the first page comes through restartLoad,
 * later pages through loadNextPage, and pull-to-refresh replaces the whole list. Only one request
 * is tracked in currentRequest at a time.
 */
public final class TagListFragment extends BaseListFragment {
    /**
     * Tag for logging.
     */
    private static final String TAG = AppUtils.buildLogTag(TagListFragment.class);

    /**
     * Sources for the tag list.
     */
    private static final int SOURCE_GENRE = 1;
    private static final int SOURCE_SEARCH = 2;
    private static final int SOURCE_SHOWS_FOLLOWING = 3;
    private static final int SOURCE_SHOWS_POPULAR = 4;
    private static final int SOURCE_LEAGUES = 5;
    private static final int SOURCE_TEAMS = 6;
    private static final int SOURCE_TEAM_SEARCH = 7;
    private static final int SOURCE_NETWORKS = 8;
    
    /**
     * Interface for handling click events for tags for this list.
     */
    public interface ItemClickListener {
        /**
         * Handles a selection of a tag.
         * 
         * @param tag The selected tag.
         */
        public void onItemSelected(Tag tag);
    }
    
    /**
     * Interface for handling changes in the item count.
     */
    public interface CountListener {
        /**
         * Handles a change in the item count.
         * 
         * @param count The count of items.
         */
        public void onCountChanged(int count);
    }

    /**
     * List adapter.
     */
    private final TagAdapter adapter = new TagAdapter();
    
    /**
     * Runnable for delayed loads.
     */
    private LoadRunnable delayedLoad;
    
    /**
     * The current request to load tags.
     */
    private ApiRequest<?> currentRequest;
    
    /**
     * The listener for click events.
     */
    private ItemClickListener clickListener;
    
    /**
     * Listener for count changes.
     */
    private CountListener countListener;
    
    /**
     * The listener to handle tag updates.
     */
    private Tag.TagChangeListener tagChangeListener;
    
    /**
     * The handler for delaying requests.
     */
    private Handler handler;
    
    /**
     * The layout for the progress view.
     */
    private FrameLayout progressLayout;
    
    /**
     * The list to load pages.
     */
    private RefreshingListView listView;
    
    /**
     * The empty header view.
     */
    private FrameLayout emptyHeader;
    
    /**
     * The empty text.
     */
    private TextView emptyText;
    
    /**
     * The footer for loading a page.
     */
    private FrameLayout loadingFooter;
    
    /**
     * Indicates if the follow button and counts should be visible.
     */
    private boolean followVisibility = true;
    
    /**
     * Whether or not team items append their league.
     */
    private boolean teamAppendLeague = true;
    
    /**
     * List of tags.
     */
    private final ArrayList<Tag> tags = new ArrayList<Tag>();
    
    /**
     * The URL for the next page.
     */
    private URL nextUrl;
    
    /**
     * The currently selected tag.
     */
    private Tag selectedTag;
    
    /**
     * The query used to find tags.
     */
    private String query;
    
    /**
     * The current count of items displayed.
     */
    private int count = 0;
    
    /**
     * The page size.
     */
    private int pageSize;
    
    /**
     * Threshold for loading next page.
     */
    private int loadThreshold;
    
    /**
     * When loading after failure, the time between retries of an error.
     */
    private long retryMillis;
    
    /**
     * The delay between user requested actions and a search.
     */
    private int searchDelayMillis;
    
    /**
     * The last time a page load failed.
     */
    private long lastFailureTime = 0;
    
    /**
     * The source for the tag list.
     */
    private int source = 0;
    
    /**
     * The ID used to load followed shows.
     */
    private int leagueId;
    
    /**
     * If the empty text should be shown with drawables.
     */
    private boolean showDrawables = true;
    
    /**
     * Indicates if an initial request was sent.
     */
    private boolean initialized = false;
    
    /**
     * Indicates if the initial load was completed.
     */
    private boolean loaded = false;
    
    /**
     * Loads the last requested tags.
     * 
     * @param query The query used to find tags.
     * @param tag The tag to use for sources that use a tag as a parameter.
     * @param source The source for loading items.
     */
    private void scheduleLoad(String query, int source, Tag tag) {
        // Drops any pending delayed load, so only the latest query typed within the delay window
        // is searched.
        handler.removeCallbacks(delayedLoad);
        delayedLoad.source = source;
        delayedLoad.query = query;
        delayedLoad.tag = tag;
        // An empty query clears the list at once. A non-empty one waits searchDelayMillis, so fast
        // typing sends one request instead of one per keystroke.
        if (TextUtils.isEmpty(query)) {
            loadTags(null, source, null);
        } else { 
            handler.postDelayed(delayedLoad, searchDelayMillis);
        }
    }
    
    /**
     * Loads the next page of tags.
     */
    private void loadNextPage() {
        // Three guards: there is a next page, nothing else is loading, and more than retryMillis
        // has passed since the last failure. A lastFailureTime of 0 means no failure is pending.
        // These guards make repeated calls from getView harmless.
        if (nextUrl != null && currentRequest == null
                && (System.currentTimeMillis() - lastFailureTime) > retryMillis) {
            // The footer is removed again in both onPageLoaded and onPageError.
            listView.addFooterView(loadingFooter);
            Response.Listener<ClipPage<Tag>> callback = (page) -> onPageLoaded(page);
            Response.ErrorListener errorCallback = (error) -> onPageError(error);
            // Followed shows are paged with the same request type that loaded their first page.
            if (source == SOURCE_SHOWS_FOLLOWING) {
               currentRequest = new ShowTagsRequest(
                        nextUrl, callback, errorCallback);
            } else {
                currentRequest = new TagsRequest(
                        nextUrl, callback, errorCallback);
            }
            startRequest(currentRequest);
        }
    }
    
    /**
     * Restarts loading tags.
     * 
     * @param source The tag list source.
     * @param query The query for search results.
     * @param leagueId The ID used to load followed shows.
     * @param tag The league or show tag to use for the source (can be null).
     */
    private void restartLoad(int source, String query, int leagueId, Tag tag) {
        
        this.source = source;
        initialized = false;
        loaded = false;
        this.query = query;
        this.leagueId = leagueId;
        selectedTag = tag;
        
        listView.setRefreshEnabled(false);
        nextUrl = null;
        count = 0;
        // Cancels the in-flight request before currentRequest is replaced, so only one request is
        // tracked.
        if (currentRequest != null) {
            currentRequest.cancel();
            listView.removeFooterView(loadingFooter);
        }
        progressLayout.setVisibility(View.GONE);
        listView.removeHeaderView(emptyHeader);
        
        // Search sources keep the old results on screen until the new ones arrive, and
        // onInitialLoaded or onInitialError clears them. Other sources clear at once and show the
        // progress view.
        if (!isSearchSource()) {
            count = 0;
            notifyCountChanged();
            tags.clear();
            adapter.notifyDataSetChanged();
            progressLayout.setVisibility(View.VISIBLE);
        }
        
        Response.Listener<ClipPage<Tag>> successCallback = (page) -> { onInitialLoaded(page); };
        Response.ErrorListener errorCallback = (error) -> onInitialError(error);
        currentRequest = createRequest(successCallback, errorCallback);
        // A null request means the source lacks what it needs, such as a league for teams or any
        // source at all. The empty state is shown instead.
        if (currentRequest != null) {
            startRequest(currentRequest);
        } else {
            Log.e(TAG, "Ignoring initialize, no data");
            progressLayout.setVisibility(View.GONE);
            showEmptyState();
        }
    }
    
    /**
     * Notifies the listener about changes in the item count.
     */
    private void notifyCountChanged() {
        if (countListener != null) {
            countListener.onCountChanged(count);
        }
    }
    
    /**
     * Shows the empty state.
     */
    private void showEmptyState() {
        
        int message = R.string.alert_unable_to_load;
        // When loaded is false, the last load never succeeded, so the generic failure text stays.
        // Otherwise the message depends on the source.
        if (loaded) {
            if (source == SOURCE_GENRE) {
                message = R.string.alert_refresh_genres;
            } else if (source == SOURCE_LEAGUES) {
                message = R.string.alert_refresh_sports;
            } else if (source == SOURCE_NETWORKS) {
                message = R.string.alert_refresh_networks;
            } else if (source == SOURCE_TEAMS || source == SOURCE_TEAM_SEARCH) {
                message = R.string.alert_refresh_teams;
            } else {
                
                int currentUserId = Services.getUserSettings().getAccountInfo().userId;
                // The followed-shows text is used only when leagueId equals the current user's
                // userId.
                if (source == SOURCE_SHOWS_FOLLOWING && currentUserId == leagueId) {
                    message = R.string.alert_refresh_following_shows;
                } else {
                    message = R.string.alert_refresh_shows;
                }
            }
        }
        
        emptyText.setText(getString(message));
        // The header count check keeps repeated calls from adding the empty header more than once.
        if (listView.getHeaderViewsCount() < 2) {
            listView.addHeader(emptyHeader);
        }
        // Refresh is enabled so the user can retry from the empty state.
        listView.setRefreshEnabled(true);
    }
    
    /**
     * Creates a request.
     * 
     * @param successListener The success callback.
     * @param errorListener The error callback.
     * @return The request or null if cannot be constructed.
     */
    private ApiRequest<?> createRequest(Response.Listener<ClipPage<Tag>> successListener, Response.ErrorListener errorListener) {
        
        ApiRequest<?> request = null;
        if (source == SOURCE_GENRE) {
            request = new GenresRequest("Genres", successListener, errorListener, (BaseActivity)getActivity());
        } else if (source == SOURCE_SEARCH) {
            TagsRequest req = new TagsRequest("search", successListener, errorListener, (BaseActivity)getActivity());
            req.setTypes("league", "network", "show", "tag", "team");
            // A search request is still built without a query. Only the team list without a
            // league, or an unknown source, yields null.
            if (!TextUtils.isEmpty(query)) {
                req.setQuery(query);
            } else {
                Log.e(TAG, "Building request with no query");
            }
            request = req;
        } else if (source == SOURCE_TEAM_SEARCH) {
            TagsRequest req = new TagsRequest("search", successListener, errorListener, (BaseActivity)getActivity());
            req.setTypes("team");
            if (!TextUtils.isEmpty(query)) {
                req.setQuery(query);
            } else {
                Log.e(TAG, "Building request with no query");
            }
            // Team search narrows results to the selected league's id when one is given.
            if (selectedTag != null) {
                req.setLeagueId(selectedTag.id);
            } else {
                Log.e(TAG, "Building team search request with no league");
            }
            request = req;
        } else if (source == SOURCE_SHOWS_FOLLOWING) {
            ShowTagsRequest req = new ShowTagsRequest(leagueId, successListener, errorListener, (BaseActivity)getActivity());
            req.setTypes("tag", "show", "network", "league", "team");
            request = req;
        } else if (source == SOURCE_SHOWS_POPULAR) {
            TagsRequest req = new TagsRequest("shows", successListener, errorListener, (BaseActivity)getActivity());
            req.setOrderBy("popular");
            request = req;
        } else if (source == SOURCE_LEAGUES) {
            request = new TagsRequest("leagues", successListener, errorListener, (BaseActivity)getActivity());
        } else if (source == SOURCE_TEAMS) {
            if (selectedTag != null) {
                TagsRequest req = new TagsRequest("teams", successListener, errorListener, (BaseActivity)getActivity());
                req.setLeagueId(selectedTag.id);
                request = req;
            } else {
                Log.e(TAG, "Building team request with no league");
            }
        } else if (source == SOURCE_NETWORKS) {
            request = new TagsRequest("networks", successListener, errorListener, (BaseActivity)getActivity());
        } else {
            Log.e(TAG, "Building request with no source");
        }
        return request;
    }
    
    /**
     * Gets the failure message string id to use when a page fails to load.
     * 
     * @return The message to show.
     */
    private int getLoadFailedMessage() {
        if (source == SOURCE_GENRE) {
            return R.string.toast_load_genres_failed;
        }
        if (source == SOURCE_LEAGUES) {
            return R.string.toast_load_sports_failed;
        }
        if (source == SOURCE_NETWORKS) {
            return R.string.toast_load_networks_failed;
        }
        if (source == SOURCE_TEAMS || source == SOURCE_TEAM_SEARCH) {
            return R.string.toast_load_teams_failed;
        }
        return R.string.toast_load_shows_failed;
    }
    
    /**
     * Triggers a search for the specified query, or clears the list if the query is empty.
     * 
     * @param query The query to search.
     * @param source The source to search with.
     * @param tag The tag to use for the search.
     */
    private void loadTags(String query, int source, Tag tag) {
        // An empty query clears the list without a request. It marks the list as initialized and
        // loaded, so a saved state restores the empty list instead of starting a load.
        if (TextUtils.isEmpty(query)) {
            this.source = source;
            this.query = null;
            selectedTag = null;
            initialized = true;
            loaded = true;
            if (currentRequest != null) {
                currentRequest.cancel();
                listView.removeFooterView(loadingFooter);
            }
            listView.setRefreshEnabled(false);
            listView.removeHeaderView(emptyHeader);
            progressLayout.setVisibility(View.GONE);
            nextUrl = null;
            count = 0;
            tags.clear();
            adapter.notifyDataSetChanged();
        } else {
            // Search sources pass 0 for leagueId.
            restartLoad(source, query, 0, tag);
        }
    }
    
    private boolean isSearchSource() {
        return source == SOURCE_SEARCH || source == SOURCE_TEAM_SEARCH;
    }
    
    /**
     * Handles the next page has loaded.
     * 
     * @param page The page.
     */
    private void onPageLoaded(ClipPage<Tag> page) {
        // Clearing currentRequest lets loadNextPage start the following page.
        currentRequest = null;
        listView.removeFooterView(loadingFooter);
        // A success ends the retry back-off.
        lastFailureTime = 0;
        nextUrl = page.pageInfo.nextUrl;
        // When the total grew since the last load, skip the items already shown.
        int index = 0;
        // count holds the total last reported by the server. If the total grew by less than a
        // page, items were inserted ahead of this page and its first offset items repeat rows
        // already shown. Example: count 40, new total 43, pageSize 20: the first 3 items are
        // skipped, 17 are added, and count becomes 43. If the growth is a page or more, the whole
        // page is skipped and count grows by its size.
        if (page.pageInfo.count > count) {
            int offset = page.pageInfo.count - count;
            if (offset < pageSize) {
                index = offset;
                count = page.pageInfo.count;
            } else {
                index = page.clips.size();
                count += index;
            }
        }
        tags.addAll(page.clips.subList(index, page.clips.size()));
        adapter.notifyDataSetChanged();
        notifyCountChanged();
    }
   
    /**
     * Handles a page loading error.
     * 
     * @param error The error.
     */
    private void onPageError(VolleyError error) {
        
        Log.e(TAG, "Error getting tags", error);
        currentRequest = null;
        listView.removeFooterView(loadingFooter);
        // Starts the retryMillis back-off, and loadNextPage waits for it to end before trying
        // again.
        lastFailureTime = System.currentTimeMillis();
        AppUtils.showShortToast(getLoadFailedMessage());
    }

    /**
     * Handles the initial load completed with success.
     * 
     * @param page The page with items.
     */
    private void onInitialLoaded(ClipPage<Tag> page) {
        
        currentRequest = null;
        initialized = true;
        loaded = true;
        // count is the server total. For SOURCE_TEAMS the league tag is also inserted at the top,
        // so tags holds one more entry than count.
        count = page.pageInfo.count;
        nextUrl = page.pageInfo.nextUrl;
        notifyCountChanged();
        if (isSearchSource()) {
            tags.clear();
            adapter.notifyDataSetChanged();
        } else {
            progressLayout.setVisibility(View.GONE);
        }
        
        if (page.clips.size() > 0) {
            tags.addAll(page.clips);
            if (source == SOURCE_TEAMS) {
                // The selected league tag is shown as the first row, above its teams.
                tags.add(0, selectedTag);
            }
            adapter.notifyDataSetChanged();
            listView.removeHeaderView(emptyHeader);
            listView.setRefreshEnabled(true);
        } else {
            showEmptyState();
        }
    }

    /**
     * Handles initial loading error.
     * 
     * @param error The error.
     */
    private void onInitialError(VolleyError error) {
        
        // loaded is left unchanged. After restartLoad it is false, so showEmptyState picks the
        // generic failure text.
        Log.e(TAG, "Error getting tags");
        currentRequest = null;
        initialized = true;
        if (isSearchSource()) {
            tags.clear();
            adapter.notifyDataSetChanged();
        } else {
            progressLayout.setVisibility(View.GONE);
        }
        
        showEmptyState();
    }
    
    /**
     * Class for handling refresh requests.
     */
    private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {
        
        /**
         * Handles a refresh success.
         * 
         * @param page The page.
         */
        private void onRefreshSuccess(ClipPage<Tag> page) {
            currentRequest = null;
            loaded = true;
            listView.completeRefresh();
            count = page.pageInfo.count;
            nextUrl = page.pageInfo.nextUrl;
            notifyCountChanged();
            
            int size = page.clips.size();
            // A refresh replaces the list instead of appending, and count is reset to the new
            // total.
            tags.clear();
            tags.addAll(page.clips);
            if (size > 0 && source == SOURCE_TEAMS) {
                tags.add(0, selectedTag);
            }
            adapter.notifyDataSetChanged();
            
            if (size > 0) {
                listView.removeHeaderView(emptyHeader);
            } else {
                showEmptyState();
            }
        }
        
        /**
         * Handles a refresh error.
         * 
         * @param error The error.
         */
        private void onRefreshError(VolleyError error) {
            
            Log.e(TAG, "Error refreshing tags", error);
            currentRequest = null;
            listView.completeRefresh();
            // Before any successful load, the empty state already shows the failure, so no toast
            // is shown.
            if (loaded) {
                AppUtils.showShortToast(getLoadFailedMessage());
            }
        }
        
        @Override
        public void onRefresh() {
            
            // Any pending initial or next-page request is cancelled so the refresh becomes the
            // only tracked request.
            if (currentRequest != null) {
                currentRequest.cancel();
                currentRequest = null;
                listView.removeFooterView(loadingFooter);
            }
            Response.Listener<ClipPage<Tag>> successCallback = (page) -> { onRefreshSuccess(page); };
            Response.ErrorListener errorCallback = (error) -> onRefreshError(error);
            currentRequest = createRequest(successCallback, errorCallback);
            if (currentRequest != null) {
                startRequest(currentRequest);
            } else {
                Log.e(TAG, "ignoring refresh, no data");
                listView.completeRefresh();
                AppUtils.showShortToast(getLoadFailedMessage());
            }
        }
    }
    
    /**
     * Adapter for list items.
     */
    private class TagAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, not tag ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            TagItemView child;
            // Follow visibility, league appending and description visibility are applied only when
            // a row is created. Recycled rows keep the settings they were built with.
            if (convertView instanceof TagItemView) {
                child = (TagItemView)convertView;
            } else {
                child = new TagItemView(parent.getContext(), getResources().getDimensionPixelSize(R.dimen.list_item_height_small));
                child.setFollowVisibility(followVisibility);
                child.setTeamAppendLeague(teamAppendLeague);
                child.setDescriptionVisibility(false);
            }
            
            child.setTag((Tag)getItem(position));
            
            // Asks for the next page once a row within the last loadThreshold rows is bound.
            // Example: 20 tags and a threshold of 5 trigger on positions 15 to 19.
            if (position >= (getCount() - loadThreshold)) {
                loadNextPage();
            }
            
            return child;
        }
    }
    
    /**
     * Class for delayed loading.
     */
    private class LoadRunnable implements Runnable {

        /**
         * The query.
         */
        public String query;
        
        /**
         * The source.
         */
        public int source;
        
        /**
         * The tag.
         */
        public Tag tag;
        
        @Override
        public void run() {
            // Runs on the main looper's handler, so the view updates in loadTags happen on the UI
            // thread.
            loadTags(query, source, tag);
        }
    }
    
    /**
     * Searches for a set of tags. Can be any type of tag.
     * 
     * @param query The query.
     */
    public void searchTags(String query) {
        scheduleLoad(query, SOURCE_SEARCH, null);
    }
    
    /**
     * Loads the followed shows.
     * 
     * @param leagueId The ID whose followed shows are loaded.
     */
    public void loadShowTags(int leagueId) {
        restartLoad(SOURCE_SHOWS_FOLLOWING, null, leagueId, null);
    }
    
    /**
     * Loads the network categories.
     */
    public void loadNetworks() {
        restartLoad(SOURCE_NETWORKS, null, 0, null);
    }
    
    /**
     * Loads the genre categories.
     */
    public void loadGenres() {
        restartLoad(SOURCE_GENRE, null, 0, null);
    }
    
    /**
     * Loads the popular shows.
     */
    public void loadPopularShows() {
        restartLoad(SOURCE_SHOWS_POPULAR, null, 0, null);
    }
    
    /**
     * Loads the sports categories.
     */
    public void loadSports() {
        restartLoad(SOURCE_LEAGUES, null, 0, null);
    }
    
    /**
     * Loads the teams for a league.
     * 
     * @param tag The league tag.
     * @param appendLeague If team items append their league.
     */
    public void loadTeams(Tag tag, boolean appendLeague) {
        // Set before the load because rows read it when they are created.
        teamAppendLeague = appendLeague;
        restartLoad(SOURCE_TEAMS, null, 0, tag);
    }
    
    /**
     * Searches the teams for a league.
     * 
     * @param tag The league tag.
     * @param query The query to used to find teams.
     * @param appendLeague If team items append their league.
     */
    public void searchTeams(Tag tag, String query, boolean appendLeague) {
        teamAppendLeague = appendLeague;
        scheduleLoad(query, SOURCE_TEAM_SEARCH, tag);
    }
    
    
    /**
     * Sets if the follow button and counts are visible. Best to be done before views are created.
     * Default is true.
     * 
     * @param shouldShow If the elements should show.
     */
    public void setFollowVisibility(boolean shouldShow) {
        this.followVisibility = shouldShow;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        // Only the first attribute is read. It defaults to true when absent, and the array is
        // recycled after use.
        TypedArray values = activity.obtainStyledAttributes(attrs, AttrIds.ATTR_IDS_SHOW_DRAWABLES);
        showDrawables = values.getBoolean(0, true);
        values.recycle();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onViewCreated. putParcelableArrayList needs Tag
        // to be Parcelable.
        outState.putSerializable("url", nextUrl);
        outState.putInt("count", count);
        outState.putInt("source", source);
        outState.putBoolean("initialized", initialized);
        outState.putBoolean("loaded", loaded);
        outState.putParcelableArrayList("tags", tags);
        outState.putParcelable("tag", selectedTag);
        outState.putString("query", query);
        outState.putInt("id", leagueId);
    }
    
    /**
     * Sets the listener used to handle click events.
     * 
     * @param listener The listener.
     */
    public void setItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }
    
    /**
     * Called when an item is clicked.
     * 
     * @param parent The parent adapter view.
     * @param view The selected view.
     * @param position The position of the item in the view.
     * @param id The ID of the item. (Note: This may not be the same as the tag ID)
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        try {
            // With a listener set, the tag is handed out. Otherwise the row view handles the click
            // through updateFollowRequest.
            if (clickListener != null) {
                clickListener.onItemSelected((Tag)parent.getItemAtPosition(position));
            } else {
                ((TagItemView)view).updateFollowRequest();
            }
        } catch (ClassCastException ex) {
            Log.wtf(TAG, "Can't cast item", ex);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The header is attached before setAdapter and removed right after. Older ListView
        // versions accept headers only if one was present when the adapter was set, and
        // showEmptyState adds it again later.
        listView.addHeader(emptyHeader);
        listView.setAdapter(adapter);
        listView.removeHeaderView(emptyHeader);
        listView.setRefreshEnabled(false);
        listView.setOnRefreshRequestListener(new RefreshListener());
        
        listView.setOnItemClickListener((parent, v, pos, id) -> onItemClick(parent, v, pos, id));
        
        if (savedInstanceState != null) {
            Log.i(TAG, "Loading from saved state");
            nextUrl = (URL)savedInstanceState.getSerializable("url");
            count = savedInstanceState.getInt("count");
            source = savedInstanceState.getInt("source");
            initialized = savedInstanceState.getBoolean("initialized");
            loaded = savedInstanceState.getBoolean("loaded");
            query = savedInstanceState.getString("query");
            leagueId = savedInstanceState.getInt("id");
            selectedTag = savedInstanceState.getParcelable("tag");
            // An initialized list is restored from the bundle without a network request. A list
            // whose first load never completed is loaded again with the saved parameters.
            if (initialized) {
                ArrayList<Tag> items = savedInstanceState.getParcelableArrayList("tags");
                // A restored empty list shows the empty state with the refresh text chosen by the
                // saved loaded flag.
                if (!items.isEmpty()) {
                    tags.addAll(items);
                    adapter.notifyDataSetChanged();
                    listView.setRefreshEnabled(true);
                } else {
                    showEmptyState();
                }
                notifyCountChanged();
            } else {
                restartLoad(source, query, leagueId, selectedTag);
            }
            
        } else {
            Bundle args = getArguments();
            // Without saved state or arguments, nothing loads until one of the public load or
            // search methods is called.
            if (args != null) {
                source = args.getInt("source");
                leagueId = args.getInt("id");
                selectedTag = args.getParcelable("tag");
                restartLoad(source, null, leagueId, selectedTag);
            }
        }
        
        // onDestroyView unregisters the listener and clears the field, so each new view
        // registers it once.
        if (tagChangeListener == null) {
            tagChangeListener = new Tag.TagChangeListener() {
                
                @Override
                public void onTagChanged(Tag tag) {
                    boolean isChanged = false;
                    // Tags are matched with equals, and each match is replaced by the updated
                    // instance, both for the selected tag and for any list entry.
                    if (tag.equals(selectedTag)) {
                        selectedTag = tag;
                        isChanged = true;
                    }
                    int index = tags.indexOf(tag);
                    if (index != -1) {
                        tags.set(index, tag);
                        isChanged = true;
                    }
                    
                    if (isChanged) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
            Tag.addListener(getActivity(), tagChangeListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The paging settings are read from resources once the fragment is attached.
        pageSize = getResources().getInteger(R.integer.list_page_size);
        loadThreshold = getResources().getInteger(R.integer.list_page_load_threshold);
        retryMillis = getResources().getInteger(R.integer.list_page_retry_millis);
        searchDelayMillis = getResources().getInteger(R.integer.search_delay_millis);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper so delayed searches run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        delayedLoad = new LoadRunnable();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tag_list, container, false);
        listView = (RefreshingListView)root.findViewById(android.R.id.list);
        // Headers and footers are inflated against the list for layout params but not attached.
        // They are added and removed as the list state changes.
        emptyHeader = (FrameLayout)inflater.inflate(R.layout.list_header_no_data, listView, false);
        emptyText = (TextView)emptyHeader.findViewById(R.id.text_try_again);
        loadingFooter = (FrameLayout)inflater.inflate(R.layout.list_item_progress, listView, false);
        progressLayout = (FrameLayout)root.findViewById(R.id.layout_progress);
        
        // Drawables are removed from the empty text when the inflate attribute disables them.
        if (!showDrawables) {
            emptyText.setCompoundDrawables(null, null, null, null);
        }
        
        return root;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tagChangeListener != null) {
            Broadcaster.getInstance(getContext()).unregisterReceiver(tagChangeListener);
            tagChangeListener = null;
        }
        // Removes any pending search so it cannot run after the views are gone.
        handler.removeCallbacks(delayedLoad);
    }
}
