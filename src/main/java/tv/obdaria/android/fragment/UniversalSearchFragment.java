/*
 * Shows search results in a list, either a mixed result set with section headers (type is null) or
 * a paged list of one kind of item (type is set). Query changes are debounced on the main thread
 * and passed to startSearch, which cancels any request in flight and starts a new one from
 * buildRequest. A result replaces the list, and typed results also seed nextPageUrl and
 * loadedCount. The adapter's getView then calls loadNextPage as rows near the end are drawn, and
 * each page is appended by onPageLoaded. Change listeners patch matching entries in place,
 * pull-to-refresh reruns the same request, and the search state round-trips through the
 * saved-instance Bundle.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.api.AppUtils;
import app.clip.Intents;
import app.clip.Services;
import app.clip.ui.PlainMenuTextView;
import app.clip.ui.ProfileItemView;
import app.clip.ui.ScheduleItemView;
import app.clip.ui.SectionHeaderView;
import app.clip.ui.TagItemView;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Clip;
import model.ClipDetails;
import model.Profile;
import model.Schedule;
import model.SearchEntry;
import model.Tag;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import result.ClipPage;

import api.request.ApiRequest;
import api.request.ClipSearchRequest;
import api.request.ClipsUrlRequest;
import api.request.AutocompleteRequest;
import api.request.ProfilePageByUrlRequest;
import api.request.ProfileRequest;
import api.request.ScheduleRequest;
import api.request.SearchRequest;
import api.request.TagsRequest;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkNetworkImageView;
import tv.obdaria.android.view.RkThumbnailView;
import tv.obdaria.android.view.RobotoTextView;

public final class UniversalSearchFragment extends BaseListFragment {
    private static final String LOG_TAG = AppUtils.buildLogTag(UniversalSearchFragment.class);
    private RefreshingListView listView;
    /**
     * Bound to the main looper, so the debounced search runs on the UI thread where it can touch
     * the list and adapter.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One reusable runnable, so removeCallbacks in setQueryDebounced and onDestroy can drop a
     * pending query before it fires.
     */
    private final DelayedQueryRunnable queryRunnable = new DelayedQueryRunnable();

    private RobotoTextView emptyText;
    private FrameLayout headerView;

    /**
     * True once a search has finished, with a result or an error, or the query was cleared. On
     * restore it decides whether the saved results are used or the search runs again.
     */
    private boolean initialized = false;
    /**
     * True once a search or refresh has returned a result. showEmptyState uses it to pick its
     * message, and a refresh error shows a toast only when it is set.
     */
    private boolean loaded = false;

    private String query;
    private String type;
    /**
     * location and time are captured in buildRequest for mixed and schedule searches, and later
     * passed on when a schedule row is clicked.
     */
    private Location location;
    private String time;

    /**
     * The pageInfo.count last taken from the server. onPageLoaded compares it with each new page's
     * count to decide how many leading items of that page to skip.
     */
    private int loadedCount = 0;
    private URL nextPageUrl;
    /**
     * Zero means no recent paging failure. Otherwise it holds the failure time, and loadNextPage
     * waits retryMillis after it before trying again.
     */
    private long lastFailureTime = 0;
    private FrameLayout footerView;
    private final ArrayList<SearchEntry> results = new ArrayList<>();
    private final SearchAdapter adapter = new SearchAdapter();

    private Clip.ClipListener clipListener;
    private Profile.ProfileChangeListener profileListener;
    private Tag.TagChangeListener showListener;
    /**
     * The one outstanding request, or null when there is none. loadNextPage starts nothing while
     * it is set, and new searches and refreshes cancel it first.
     */
    private ApiRequest<?> currentRequest;

    private int pageSize;
    private int loadThreshold;
    private int searchDelayMillis;
    private long retryMillis;

    private int itemHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itemHeight = getResources().getDimensionPixelSize(R.dimen.universal_search_list_item_height);
    }


    /**
     * Cancels any pending query, then either clears the list at once for an empty query or
     * schedules the search after searchDelayMillis. For example, typing "ab" and then "abc" within
     * the delay searches only for "abc". The empty case calls startSearch directly, which touches
     * listView, so the view must already exist.
     */
    public void setQueryDebounced(final String query) {
        handler.removeCallbacks(queryRunnable);
        queryRunnable.query = query;
        if (TextUtils.isEmpty(query)) {
            startSearch(null);
        } else {
            handler.postDelayed(queryRunnable, searchDelayMillis);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_universal_search, container, false);
        listView = (RefreshingListView) root.findViewById(android.R.id.list);

        // Progress row shown as a list footer while a page loads. It is added in loadNextPage and
        // removed when the request ends or is cancelled.
        footerView = (FrameLayout) inflater.inflate(R.layout.list_item_progress,
                listView, false);

        // Empty-state header holding the message set by showEmptyState. It is added and removed as
        // results come and go.
        headerView = (FrameLayout) inflater.inflate(R.layout.list_header_no_data, listView, false);
        emptyText = (RobotoTextView) headerView.findViewById(R.id.text_try_again);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header is attached while the adapter is set and removed right after, so the list
        // starts with no empty-state header. On older Android versions a ListView only takes
        // header views after setAdapter if one was present when the adapter was set.
        listView.addCustomHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.removeHeaderView(headerView);

        // Pull-to-refresh stays off until there are results or an empty state to refresh from.
        listView.setRefreshEnabled(false);
        listView.setOnRefreshRequestListener(new RefreshListener());
        listView.setOnItemClickListener(this::onItemClick);

        // On restore, finished searches get their saved results back without a network call. An
        // unfinished search with a query runs again, since its response was lost with the old
        // instance.
        if (savedInstanceState != null) {
            Log.i(LOG_TAG, "Loading from saved state");
            type = savedInstanceState.getString("type");
            query = savedInstanceState.getString("query");
            location = savedInstanceState.getParcelable("location");
            time = savedInstanceState.getString("time");
            nextPageUrl = (URL) savedInstanceState.getSerializable("url");
            loaded = savedInstanceState.getBoolean("loaded");
            initialized = savedInstanceState.getBoolean("initialized");
            loadedCount = savedInstanceState.getInt("loadedCount");
            if (initialized) {
                ArrayList<SearchEntry> result = savedInstanceState.getParcelableArrayList("result");
                if (result != null && !result.isEmpty()) {
                    results.addAll(result);
                    adapter.notifyDataSetChanged();
                    listView.setRefreshEnabled(true);
                } else {
                    // A null query means the search was cleared, so an empty list shows nothing
                    // rather than the empty-state message.
                    if (query != null) {
                        showEmptyState();
                    }
                }
            } else if (query != null) {
                startSearch(query);
            }
        } else {
            // On a fresh start the arguments supply type and query. A missing query goes through
            // startSearch's clearing branch.
            Bundle args = getArguments();
            if (args != null) {
                type = args.getString("type");
                query = args.getString("query");
                startSearch(query);
            }
        }

        // The null checks keep a listener from being registered twice if onViewCreated runs again
        // on the same instance. onDestroy unregisters all three.
        if (clipListener == null) {
            clipListener = new Clip.ClipListener() {
                @Override
                public void onClipDeleted(Clip clip) {
                    // Locate the clip with this id. Also check that the clip remains, or remove the header.
                    final int size = results.size();
                    int clipPosition = -1;
                    int clipHeaderPosition = -1;
                    int clipCount = 0;
                    for (int i = 0; i < size; ++i) {
                        SearchEntry entry = results.get(i);
                        if (!entry.type.equals("clip")) {
                            continue;
                        }
                        if (entry.isHeader()) {
                            clipHeaderPosition = i;
                            continue;
                        }
                        clipCount++;
                        if (((Clip) entry.item).id.equals(clip.id)) {
                            clipPosition = i;
                        }
                    }
                    if (clipPosition == -1) {
                        return; // This is not relevant to us
                    }
                    results.remove(clipPosition);
                    // The header is kept by index from before the clip row was removed. For
                    // example, with [clip header, clipA, clipB], deleting clipB gives clipCount 2,
                    // so the header stays and its count is decremented. Deleting the only clip
                    // removes the header as well.
                    if (clipHeaderPosition != -1) {
                        // We need to either remove the header or adjust the count
                        if (clipCount == 1) {
                            results.remove(clipHeaderPosition);
                        } else {
                            SearchEntry header = results.get(clipHeaderPosition);
                            results.set(clipHeaderPosition, header.decrementCount());
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onClipUpdated(Clip clip, boolean isNew) {
                    final int size = results.size();
                    for (int i = 0; i < size; ++i) {
                        SearchEntry entry = results.get(i);
                        // Headers and other kinds are skipped, and only the first entry with the
                        // same id is replaced with the updated clip.
                        if (entry.isHeader() || !entry.type.equals("clip")) {
                            continue;
                        }
                        if (((Clip) entry.item).id.equals(clip.id)) {
                            results.set(i, entry.withItem(clip));
                            break;
                        }
                    }
                }
            };
            Clip.addListener(getActivity(), clipListener);
        }

        if (profileListener == null) {
            profileListener = new Profile.ProfileChangeListener() {
                @Override
                public void onProfileChanged(Profile profile) {
                    final int size = results.size();
                    for (int i = 0; i < size; ++i) {
                        SearchEntry entry = results.get(i);
                        if (entry.isHeader() || !entry.type.equals("profile")) {
                            continue;
                        }
                        // Profile ids are compared with ==, and only the first matching entry is
                        // replaced.
                        if (((Profile) entry.item).id == profile.id) {
                            results.set(i, entry.withItem(profile));
                            break;
                        }
                    }
                }
            };
            Profile.addListener(getActivity(), profileListener);
        }

        if (showListener == null) {
            showListener = new Tag.TagChangeListener() {
                @Override
                public void onTagChanged(Tag tag) {
                    final int size = results.size();
                    for (int i = 0; i < size; ++i) {
                        SearchEntry entry = results.get(i);
                        String type = entry.type;
                        // Show, network, team and league entries all hold a Tag, so one listener
                        // covers all four kinds.
                        if (entry.isHeader() || !(type.equals("show") || type.equals("network")
                                || type.equals("team") || type.equals("league"))) {
                            continue;
                        }
                        if (((Tag) entry.item).id == tag.id) {
                            results.set(i, entry.withItem(tag));
                            break;
                        }
                    }
                }
            };
            Tag.addListener(getActivity(), showListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        pageSize = getResources().getInteger(R.integer.list_page_size);
        loadThreshold = getResources().getInteger(R.integer.list_page_load_threshold);
        retryMillis = getResources().getInteger(R.integer.list_page_retry_millis);
        searchDelayMillis = getResources().getInteger(R.integer.search_delay_millis);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
        outState.putString("type", type);
        outState.putParcelable("location", location);
        outState.putString("time", time);
        // nextPageUrl is a java.net.URL, which is Serializable, so paging can resume after
        // restore.
        outState.putSerializable("url", nextPageUrl);
        outState.putParcelableArrayList("result", results);
        outState.putBoolean("loaded", loaded);
        outState.putBoolean("initialized", initialized);
        outState.putInt("loadedCount", loadedCount);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (clipListener != null) {
            Broadcaster.getInstance(requireContext()).unregisterReceiver(clipListener);
        }
        if (profileListener != null) {
            Broadcaster.getInstance(requireContext()).unregisterReceiver(profileListener);
        }
        if (showListener != null) {
            Broadcaster.getInstance(requireContext()).unregisterReceiver(showListener);
        }
        handler.removeCallbacks(queryRunnable);
    }

    /**
     * A null type selects the mixed search. buildRequest, paging and the adapter's view-type count
     * all read this field, so it needs setting before a search starts.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * An empty query resets everything to a blank, finished state. This cancels any request and
     * removes its footer, clears the results and paging state, and hides the empty-state header.
     */
    private void startSearch(final String query) {
        if (TextUtils.isEmpty(query)) {
            this.query = null;
            initialized = true;
            loaded = true;
            if (currentRequest != null) {
                currentRequest.cancel();
                listView.removeFooterView(footerView);
            }
            listView.completeRefresh();
            listView.setRefreshEnabled(false);
            listView.removeHeaderView(headerView);
            nextPageUrl = null;
            loadedCount = 0;
            results.clear();
            adapter.notifyDataSetChanged();
        } else {
            // Old results stay on screen until the new response arrives. The previous request is
            // cancelled first so its late callbacks cannot overwrite the new search.
            this.query = query;
            initialized = false;
            loaded = false;
            if (currentRequest != null) {
                currentRequest.cancel();
                listView.removeFooterView(footerView);
            }
            nextPageUrl = null;
            listView.setRefreshEnabled(false);
            currentRequest = buildRequest(result -> onSearchResult(result), error -> onSearchError(error));
            startRequest(currentRequest);
        }
    }

    /**
     * Mixed searches deliver a List<SearchEntry> that already includes section headers. Typed
     * searches deliver a ClipPage whose items are each wrapped in a SearchEntry of the fragment's
     * type, and whose pageInfo seeds paging.
     */
    private void onSearchResult(Object o) {
        currentRequest = null;
        initialized = true;
        loaded = true;
        results.clear();
        adapter.notifyDataSetChanged();

        final int size;
        if (type == null) {
            results.addAll((List<SearchEntry>) o);
            size = results.size();
        } else {
            ClipPage result = (ClipPage) o;
            loadedCount = result.pageInfo.count;
            nextPageUrl = result.pageInfo.nextUrl;
            List items = result.clips;
            size = items.size();
            for (int i = 0; i < size; i++) {
                results.add(new SearchEntry<>(type, null, 0, items.get(i)));
            }
        }
        if (size > 0) {
            adapter.notifyDataSetChanged();
            listView.setRefreshEnabled(true);
            listView.removeHeaderView(headerView);
        } else {
            showEmptyState();
        }
    }

    /**
     * loaded is left as it was (false after startSearch), so showEmptyState shows the
     * unable-to-load message instead of the refresh hint.
     */
    private void onSearchError(VolleyError requestError) {
        currentRequest = null;
        initialized = true;
        results.clear();
        adapter.notifyDataSetChanged();
        showEmptyState();
    }

    private void onPageLoaded(final Object o) {
        currentRequest = null;
        listView.removeFooterView(footerView);

        // A successful page clears the failure time, so the next page is not held back by
        // retryMillis.
        lastFailureTime = 0;
        final ClipPage result = (ClipPage) o;
        nextPageUrl = result.pageInfo.nextUrl;
        int startIndex = 0;
        int total = result.pageInfo.count;
        // When the server's count has grown since the last load, leading items of this page are
        // skipped. For example, loadedCount 100, count 103 and pageSize 20 skip the first 3 items
        // and set loadedCount to 103. Count 150 gives a difference of 50, which is over 20, so the
        // whole page is skipped and loadedCount grows by the page's item count.
        if (total > loadedCount) {
            int diff = total - loadedCount;
            if (diff <= pageSize) {
                startIndex = diff;
                loadedCount = total;
            } else {
                startIndex = result.clips.size();
                loadedCount += startIndex;
            }
        }

        List items = result.clips;
        List remainingItems = items.subList(startIndex, items.size());
        int size = remainingItems.size();
        for (int i = 0; i < size; i++) {
            results.add(new SearchEntry<>(type, null, 0, remainingItems.get(i)));
        }
        adapter.notifyDataSetChanged();
    }

    private void onPageError(VolleyError error) {
        Log.e(LOG_TAG, "Error getting search result", error);
        currentRequest = null;
        listView.removeFooterView(footerView);
        // Recording the failure time makes loadNextPage wait retryMillis. The retry then happens
        // when getView next draws a row near the end.
        lastFailureTime = System.currentTimeMillis();
        AppUtils.showShortToast(R.string.toast_universal_search_failed);
    }

    private void onItemClick(final AdapterView parent, final View view, final int pos, final long id) {
        // getItemAtPosition is used instead of results.get(pos) because the list position also
        // counts any header views.
        SearchEntry entry = (SearchEntry) parent.getItemAtPosition(pos);
        switch (entry.type) {
            case "show":
            case "network":
            case "league":
            case "team":
                startActivity(Intents.clipListByTagIntent((Tag) entry.item));
                break;
            case "profile":
                startActivity(Intents.profileIntent((Profile) entry.item));
                break;
            case "clip":
                startActivity(Intents.clipListByClipIntent((Clip) entry.item));
                break;
            case "schedule":
                Schedule schedule = (Schedule) entry.item;
                // The schedule is stored as selected before the intent starts. time and location
                // are the values captured when the search request was built.
                ScheduleListFragment.setSelectedSchedule(schedule, false);
                startActivity(Intents.selectSegmentIntent(schedule, time, location));
                break;
            case "hashtag":
                startActivity(Intents.clipListByHashtagIntent(getString(R.string.label_hashtag_placeholder, entry.item)));
                break;
        }
    }

    /**
     * Builds, without starting, the request that matches the current type and query. Listeners are
     * passed in so both startSearch and refresh can route results to their own handlers.
     */
    private ApiRequest<?> buildRequest(Response.Listener<?> listener, Response.ErrorListener errorListener) {
        ApiRequest<?> request = null;
        if (type == null) {
            // Mixed searches capture a fresh location and time-zone name each time they are built.
            // These are kept in fields for later schedule clicks.
            location = Services.getLocationController().getLastLocation();
            time = AppUtils.getTimeZoneName();
            SearchRequest searchRequest = new SearchRequest(time, location, (Response.Listener<List<SearchEntry>>) listener, errorListener, (BaseActivity) getActivity());
            if (!TextUtils.isEmpty(query)) {
                searchRequest.setQuery(query);
            }
            request = searchRequest;
        } else {
            switch (type) {
                case "show":
                case "network":
                case "league":
                case "team":
                    TagsRequest tagsRequest = new TagsRequest("search", (Response.Listener<ClipPage<Tag>>) listener, errorListener, (BaseActivity) getActivity());
                    tagsRequest.setPageSize(pageSize);
                    tagsRequest.setTypes(type);
                    if (!TextUtils.isEmpty(query)) {
                        tagsRequest.setQuery(query);
                    }
                    request = tagsRequest;
                    break;
                case "clip":
                    ClipSearchRequest clipSearchRequest = new ClipSearchRequest((Response.Listener<ClipPage<Clip>>) listener, errorListener, (BaseActivity) getActivity());
                    clipSearchRequest.setPageSize(pageSize);
                    if (!TextUtils.isEmpty(query)) {
                        clipSearchRequest.setQuery(query);
                    }
                    request = clipSearchRequest;
                    break;
                case "profile":
                    ProfileRequest profileRequest = new ProfileRequest((Response.Listener<ClipPage<Profile>>) listener, errorListener, (BaseActivity) getActivity());
                    profileRequest.setPageSize(pageSize);
                    if (query != null) {
                        profileRequest.setQuery(query);
                    }
                    request = profileRequest;
                    break;
                case "hashtag":
                    // The hashtag request takes the query in its constructor rather than through a
                    // setter.
                    AutocompleteRequest hashtagRequest = new AutocompleteRequest(query, (Response.Listener<ClipPage<String>>) listener, errorListener);
                    hashtagRequest.setPageSize(pageSize);
                    request = hashtagRequest;
                    break;
                case "schedule":
                    location = Services.getLocationController().getLastLocation();
                    time = AppUtils.getTimeZoneName();
                    ScheduleRequest scheduleRequest = new ScheduleRequest(time, location, (Response.Listener<ClipPage<Schedule>>) listener, errorListener);
                    // Schedules ask for everything in one page. loadNextPage has no schedule case,
                    // so a next page would fall to its default branch.
                    scheduleRequest.setPageSize(Integer.MAX_VALUE);
                    if (!TextUtils.isEmpty(query)) {
                        scheduleRequest.setQuery(query);
                    }
                    request = scheduleRequest;
                    break;
                // An unknown type logs and returns a null request.
                default:
                    Log.e(LOG_TAG, "Building request with no type");
                    break;
            }
        }
        // An empty query only logs here; the request is still returned.
        if (TextUtils.isEmpty(query)) {
            Log.e(LOG_TAG, "Building request with no query");
        }
        return request;
    }

    private void loadNextPage() {
        // Three guards apply: there is a next page, nothing is in flight, and retryMillis has
        // passed since the last failure. A lastFailureTime of 0 always passes. type is non-null
        // here because nextPageUrl is only set from typed results.
        if (nextPageUrl != null && currentRequest == null && System.currentTimeMillis() - lastFailureTime > retryMillis) {
            listView.addFooterView(footerView, null, false);
            Response.Listener<?> success = result -> onPageLoaded(result);
            Response.ErrorListener error = e -> onPageError(e);
            switch (type) {
                case "show":
                case "network":
                case "league":
                case "team":
                    currentRequest = new TagsRequest(nextPageUrl, (Response.Listener<ClipPage<Tag>>) success, error);
                    break;
                case "clip":
                    currentRequest = new ClipsUrlRequest(nextPageUrl, (Response.Listener<ClipPage<Clip>>) success, error);
                    break;
                case "profile":
                    currentRequest = new ProfilePageByUrlRequest(nextPageUrl, (Response.Listener<ClipPage<Profile>>) success, error);
                    break;
                case "hashtag":
                    currentRequest = new AutocompleteRequest(nextPageUrl, (Response.Listener<ClipPage<String>>) success, error);
                    break;
                // Types with no page request remove the footer and record a failure time. This
                // throttles further attempts through retryMillis instead of retrying on every
                // drawn row.
                default:
                    Log.e(LOG_TAG, "Loading page with bad search type " + type);
                    listView.removeFooterView(footerView);
                    lastFailureTime = System.currentTimeMillis();
                    return;
            }
            if (currentRequest != null) {
                startRequest(currentRequest);
            }
        }
    }

    private void showEmptyState() {
        // The refresh hint is shown after a result came back empty, and the unable-to-load message
        // after a failed search.
        emptyText.setText(loaded ? R.string.alert_refresh_universal_search : R.string.alert_unable_to_load);
        // The header is added only while the list reports fewer than two header views. That
        // threshold keeps repeated calls from adding it again.
        if (listView.getHeaderViewsCount() < 2) {
            listView.addHeaderView(headerView, null, false);
        }
        // Refresh is enabled so the user can pull to retry from the empty state.
        listView.setRefreshEnabled(true);
    }

    private static class SearchNetworkItemView extends RelativeLayout {
        private final RkNetworkImageView networkLogo;
        private final RobotoTextView title;

        public SearchNetworkItemView(final Context context) {
            super(context);
            // The row height comes from the same dimension as itemHeight, set on the view itself
            // because it is built in code.
            setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.universal_search_list_item_height)));
            inflate(context, R.layout.list_item_search_network, this);
            setBackgroundResource(R.color.background);
            networkLogo = (RkNetworkImageView) findViewById(R.id.image_logo);
            title = (RobotoTextView) findViewById(R.id.text_title);
        }

        public void bind(final Tag tag) {
            if (tag.logoUrl != null) {
                networkLogo.setImageUrl(tag.logoUrl.toString());
            }
            title.setText(tag.name);
        }
    }

    private static class SearchClipItemView extends RelativeLayout {
        /**
         * Groups digits by thousands, so 12345 becomes "12,345" using the default locale's
         * separator.
         */
        private static final DecimalFormat countFormat = new DecimalFormat("###,###");
        private final RobotoTextView showName;
        private final RobotoTextView caption;
        private final RkThumbnailView thumb;
        private final RobotoTextView agePlays;

        public SearchClipItemView(final Context context) {
            super(context);
            inflate(context, R.layout.list_item_search_clip, this);
            setBackgroundResource(R.color.background);
            showName = (RobotoTextView) findViewById(R.id.text_show_name);
            caption = (RobotoTextView) findViewById(R.id.text_caption);
            thumb = (RkThumbnailView) findViewById(R.id.image_thumb);
            agePlays = (RobotoTextView) findViewById(R.id.text_age_plays);
        }

        public void bind(final Clip clip) {
            thumb.setImageUrl(clip.thumbnailUrl);
            // The show's name is used when the clip's details have a show, otherwise the details
            // title.
            ClipDetails details = clip.schedule.details;
            if (details.show != null) {
                showName.setText(details.show.name);
            } else {
                showName.setText(details.title);
            }
            if (!TextUtils.isEmpty(clip.caption)) {
                caption.setText(clip.caption);
                caption.setVisibility(View.VISIBLE);
            } else {
                caption.setVisibility(View.GONE);
            }
            // The text is the relative age, followed by " - " and the plural plays label only when
            // numPlays is above zero. The plural is picked by the raw count and filled with the
            // formatted count.
            StringBuilder sb = new StringBuilder(AppUtils.formatRelativeTime(clip.timeCreated, 0));
            if (clip.numPlays > 0) {
                sb.append(" - ");
                sb.append(getResources().getQuantityString(R.plurals.label_plays, clip.numPlays, countFormat.format(clip.numPlays)));
            }
            agePlays.setText(sb);
        }
    }

    private class SearchAdapter extends BaseAdapter {
        private void openViewAll(SearchEntry entry, View view) {
            // Opens the full list for the section's type using the fragment's current query.
            Intent intent = Intents.universalViewAllIntent(entry.type, query);
            view.getContext().startActivity(intent);
        }

        private void bindEntry(SectionHeaderView view, final SearchEntry entry) {
            StringBuilder sb = new StringBuilder(entry.title);
            // Only sections with more than three items get a count suffix and a View All button;
            // for example, title "Clips" with count 12 shows "Clips (12)". Otherwise the button's
            // text and listener are cleared so a recycled header keeps no stale action.
            if (entry.count > 3) {
                sb.append(" (");
                sb.append(entry.count);
                sb.append(")");
                view.setActionButtonVisibility(true);
                view.setActionButton(getResources().getString(R.string.button_view_all), v -> openViewAll(entry, v));
            } else {
                view.setActionButtonVisibility(false);
                view.setActionButton(null, null);
            }
            view.setText(sb.toString());
        }

        @Override
        public SearchEntry getItem(int i) {
            return results.get(i);
        }

        @Override
        public int getViewTypeCount() {
            // Mixed results use view types 0 to 8, as returned by getItemViewType, hence 9.
            return type == null ? 9 : 1;
        }

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            SearchEntry item = results.get(position);
            if (item.isHeader()) {
                return 0;
            }
            switch (item.type) {
                case "schedule":
                    return 1;
                case "show":
                    return 2;
                case "clip":
                    return 8;
                case "profile":
                    return 3;
                case "team":
                    return 4;
                case "league":
                    return 5;
                case "network":
                    return 6;
                case "hashtag":
                    return 7;
            }
            // -1 equals the AdapterView constant for ignored view types, so such rows are not
            // recycled.
            return -1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SearchEntry entry = getItem(i);
            switch (getItemViewType(i)) {
                case 0:
                    if (!(view instanceof SectionHeaderView)) {
                        view = new SectionHeaderView(viewGroup.getContext());
                    }
                    bindEntry((SectionHeaderView) view, entry);
                    break;
                case 1:
                    if (!(view instanceof ScheduleItemView)) {
                        view = new ScheduleItemView(viewGroup.getContext());
                    }
                    ((ScheduleItemView) view).setSchedule((Schedule) entry.item);
                    break;
                case 2:
                case 4:
                case 5:
                    // Show, team and league rows share TagItemView. Follow and description
                    // visibility are set only when the view is created, because a recycled
                    // TagItemView already has them.
                    if (!(view instanceof TagItemView)) {
                        view = new TagItemView(viewGroup.getContext(), itemHeight);
                        ((TagItemView) view).setFollowVisibility(false);
                        ((TagItemView) view).setDescriptionVisibility(true);
                    }
                    Tag tag = (Tag) entry.item;
                    ((TagItemView) view).setTag(tag);
                    break;
                case 3:
                    if (!(view instanceof ProfileItemView)) {
                        view = new ProfileItemView(viewGroup.getContext(), itemHeight);
                        ((ProfileItemView) view).setFollowVisibility(false);
                    }
                    Profile profile = (Profile) entry.item;
                    ((ProfileItemView) view).setProfile(profile);
                    break;
                case 8:
                    if (!(view instanceof SearchClipItemView)) {
                        view = new SearchClipItemView(viewGroup.getContext());
                    }
                    ((SearchClipItemView) view).bind((Clip) entry.item);
                    break;
                case 6:
                    if (!(view instanceof SearchNetworkItemView)) {
                        view = new SearchNetworkItemView(viewGroup.getContext());
                    }
                    Tag network = (Tag) entry.item;
                    ((SearchNetworkItemView) view).bind(network);
                    break;
                case 7:
                    if (!(view instanceof PlainMenuTextView)) {
                        view = new PlainMenuTextView(viewGroup.getContext(), itemHeight);
                    }
                    ((PlainMenuTextView) view).setText(getString(R.string.label_hashtag_placeholder, getItem(i).item));
                    break;
                default:
                    view = null;
                    break;
            }
            // Drawing a row near the end drives paging. For example, with 20 results and a
            // threshold of 5, rows 15 to 19 call loadNextPage, whose guards stop repeated calls
            // from starting duplicate requests.
            if (i >= getCount() - loadThreshold) {
                loadNextPage();
            }
            return view;
        }
    }

    private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {
        @Override
        public void onRefresh() {
            // Any search or page request in flight is cancelled and its footer removed before the
            // refresh request starts.
            if (currentRequest != null) {
                currentRequest.cancel();
                currentRequest = null;
                listView.removeFooterView(footerView);
            }
            Response.Listener<?> success = (result -> handleResult(result));
            Response.ErrorListener error = (e -> handleError(e));

            currentRequest = buildRequest(success, error);
            startRequest(currentRequest);
        }

        /**
         * Replaces the list with the refreshed result and, for typed searches, reseeds loadedCount
         * and nextPageUrl. This sets loaded, so a later empty result shows the refresh hint.
         */
        private void handleResult(Object o) {
            currentRequest = null;
            loaded = true;
            listView.completeRefresh();
            results.clear();
            final int size;
            if (type == null) {
                results.addAll((List<SearchEntry>) o);
                size = results.size();
            } else {
                ClipPage result = (ClipPage) o;
                loadedCount = result.pageInfo.count;
                nextPageUrl = result.pageInfo.nextUrl;
                List items = result.clips;
                size = items.size();
                for (int i = 0; i < size; i++) {
                    results.add(new SearchEntry<>(type, null, 0, items.get(i)));
                }
            }
            adapter.notifyDataSetChanged();
            if (size > 0) {
                listView.removeHeaderView(headerView);
            } else {
                showEmptyState();
            }
        }

        private void handleError(VolleyError error) {
            Log.e(LOG_TAG, "Error getting search items", error);
            currentRequest = null;
            listView.completeRefresh();
            // The toast appears only when results had loaded before. Otherwise the empty-state
            // header already tells the user the search failed.
            if (loaded) {
                AppUtils.showShortToast(R.string.toast_universal_search_failed);
            }
        }
    }

    private class DelayedQueryRunnable implements Runnable {
        /**
         * Set by setQueryDebounced just before the runnable is posted, and read when it runs on
         * the main thread.
         */
        public String query;

        @Override
        public void run() {
            UniversalSearchFragment.this.startSearch(query);
        }
    }
}
