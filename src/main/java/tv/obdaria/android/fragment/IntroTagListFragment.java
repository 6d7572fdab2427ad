/*
 * Loads two tag lists in parallel and shows them in one list: the genre tags from a GenresRequest,
 * and the tags the signed-in user follows from a ShowTagsRequest. The followed section sits above
 * the genre section. Each request's callback stores its result in a shared field and sets a flag.
 * The list is filled only once both requests have finished, by populateIfReady on the first load
 * or by RefreshHandler on pull-to-refresh. A tag found in both lists is dropped from the followed
 * section, broadcast tag changes update rows in place, and the lists and flags are kept in the
 * saved instance state.
 */
package tv.obdaria.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import accountauth.AuthAccountManager;

import api.request.GenresRequest;
import api.request.ShowTagsRequest;

import app.api.AppUtils;

import app.clip.Services;

import app.clip.ui.SectionHeaderView;
import app.clip.ui.TagItemView;

import com.android.volley.VolleyError;

import host.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.Tag;

import result.ClipPage;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RefreshingListView;

public final class IntroTagListFragment extends BaseListFragment
{
    private static final String logTag = AppUtils.buildLogTag(IntroTagListFragment.class);
    private RefreshingListView listView;
    /**
     * No-data header that carries the retry text; it is attached only in the empty state and
     * removed whenever content is shown.
     */
    private FrameLayout headerView;
    private FrameLayout progressLayout;
    private TextView emptyText;

    /**
     * The pending genre and followed-tag requests. loadTags and onRefresh cancel any that are
     * still pending before starting new ones, and each callback sets its field back to null.
     */
    private GenresRequest genresRequest;
    private ShowTagsRequest tagsRequest;

    private Tag.TagChangeListener updateListener;
    private LoadListener loadListener;

    /**
     * Initialized means the genre request has finished, with or without success; loaded is set
     * only on success and chooses the empty-state message.
     */
    private boolean genresInitialized = false;
    private boolean genresLoaded = false;
    /**
     * Last genre response; null while a request is pending or after an error.
     */
    private ClipPage<Tag> tagsResult;

    /**
     * The same pair of flags, for the followed-tag request.
     */
    private boolean followingInitialized = false;
    private boolean followingLoaded = false;
    private ClipPage<Tag> followingResult;

    private final ArrayList<Tag> tags = new ArrayList<Tag>();
    /**
     * Followed section rows, shown above the genre rows; a tag equal to a genre tag is removed
     * from here.
     */
    private final ArrayList<Tag> followingTags = new ArrayList<Tag>();

    private final TagAdapter adapter = new TagAdapter();

    /**
     * Told after a load whether genre tags were shown: true for a non-empty genre list, false when
     * the first genre request failed. Nothing is reported for an empty genre list.
     */
    public interface LoadListener
    {
        public void onLoaded(boolean success);
    }

    public void setLoadListener(LoadListener listener)
    {
        loadListener = listener;
    }

    /**
     * Returns true as soon as any tag in either section has its following flag set; two empty
     * lists give false.
     */
    public boolean hasFollowedTags()
    {
        final Iterator<Tag> tagsIterator = tags.iterator();
        boolean hasFollowed = false;
        while (tagsIterator.hasNext())
        {
            final Tag nextTag = tagsIterator.next();
            if (nextTag.following) {
                hasFollowed = true;
                break;
            }
        }

        if (!hasFollowed)
        {
            Iterator<Tag> followingTagIterator = followingTags.iterator();
            while (followingTagIterator.hasNext())
            {
                final Tag nextTag = followingTagIterator.next();
                if (nextTag.following) {
                    hasFollowed = true;
                    break;
                }
            }
        }

        return hasFollowed;
    }

    /**
     * For each genre tag, removes the first equal entry (Tag.equals, through indexOf) from the
     * followed list and leaves the genre list untouched. Example: genres [A, B] and followed [B,
     * C] leave followed as [C].
     */
    private void removeTagsAlsoFollowed()
    {
        final Iterator<Tag> tagIterator = tags.iterator();
        while (tagIterator.hasNext())
        {
            final Tag nextTag = tagIterator.next();
            final int followingIndex = followingTags.indexOf(nextTag);
            if (followingIndex != -1) {
                followingTags.remove(followingIndex);
            }
        }
    }

    /**
     * Swaps in the given instance for the first equal entry in each list so rows show its new
     * state. Returns false when neither list holds it, which lets the change listener decide
     * whether to append it.
     */
    private boolean updateTag(final Tag tag)
    {
        boolean updated = false;

        final int index = tags.indexOf(tag);
        if (index != -1)
        {
            tags.set(index, tag);
            updated = true;
        }

        final int followingIndex = followingTags.indexOf(tag);
        if (followingIndex != -1)
        {
            followingTags.set(followingIndex, tag);
            updated = true;
        }

        if (updated) {
            adapter.notifyDataSetChanged();
        }
        return updated;
    }

    /**
     * Called after each first-load callback and does nothing until both requests have finished, so
     * they may complete in either order.
     */
    private void populateIfReady()
    {
        if (genresInitialized && followingInitialized)
        {
            // A failed genre request shows nothing even if followed tags arrived: the listener is
            // told false and the retry header appears.
            if (tagsResult != null)
            {
                final List<Tag> finalTagList = tagsResult.clips;
                // An empty genre list also leads to the empty state, but without telling the
                // listener.
                if (finalTagList.size() > 0)
                {
                    tags.clear();
                    tags.addAll(finalTagList);

                    // A failed followed request still shows the genre section, with a toast;
                    // followingTags stays empty because loadTags cleared it.
                    if (followingResult != null)
                    {
                        followingTags.clear();
                        followingTags.addAll(followingResult.clips);
                        removeTagsAlsoFollowed();
                    }
                    else {
                        AppUtils.showShortToast(R.string.toast_load_shows_failed);
                    }

                    progressLayout.setVisibility(View.GONE);
                    // Removing the no-data header and enabling refresh move the list from its
                    // loading state to its content state.
                    listView.removeHeaderView(headerView);
                    listView.setRefreshEnabled(true);
                    adapter.notifyDataSetChanged();

                    if (loadListener != null) {
                        loadListener.onLoaded(true);
                    }
                }
                else
                {
                    progressLayout.setVisibility(View.GONE);
                    showEmptyState();
                }
            }
            else
            {
                if (loadListener != null) {
                    loadListener.onLoaded(false);
                }

                progressLayout.setVisibility(View.GONE);
                showEmptyState();
            }
        }
    }

    /**
     * Success path of the first load. Setting genresLoaded here makes a later empty state show the
     * refresh text instead of the failure text.
     */
    private void onGenresLoaded(ClipPage<Tag> result)
    {
        genresRequest = null;
        genresInitialized = true;
        genresLoaded = true;
        tagsResult = result;

        populateIfReady();
    }

    /**
     * genresLoaded keeps the false value loadTags gave it, so the empty state shows the
     * unable-to-load text.
     */
    private void onGenresError(VolleyError errorArgs)
    {
        Log.e(logTag, "Error getting genres");

        genresRequest = null;
        genresInitialized = true;
        tagsResult = null;

        populateIfReady();
    }

    private void onFollowingLoaded(ClipPage<Tag> result)
    {
        tagsRequest = null;
        followingInitialized = true;
        followingLoaded = true;
        followingResult = result;

        populateIfReady();
    }

    /**
     * The followed request counts as finished with no result; populateIfReady then shows the
     * genres alone, with a toast.
     */
    private void onFollowingError(VolleyError errorArgs)
    {
        Log.e(logTag, "Error loading following tags", errorArgs);

        tagsRequest = null;
        followingInitialized = true;
        followingResult = null;

        populateIfReady();
    }

    /**
     * Tag rows are TagItemView and toggle their follow request. Header rows are SectionHeaderView,
     * so tapping one fails the cast and is only logged.
     */
    private static void onItemClicked(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            final TagItemView itemView = (TagItemView) view;
            itemView.updateFollowRequest();
        }
        catch (ClassCastException e)
        {
            Log.wtf(logTag, "Can't cast item", e);
        }
    }

    /**
     * Starts a fresh first load: resets flags and results, cancels pending requests, clears the
     * genre list, and shows the progress overlay with refresh disabled until populateIfReady runs.
     */
    private void loadTags()
    {
        genresInitialized = false;
        genresLoaded = false;
        tagsResult = null;
        followingResult = null;

        // Cancelling keeps a response from an older request from writing into tagsResult or
        // followingResult after this reset.
        if (genresRequest != null) {
            genresRequest.cancel();
        }
        if (tagsRequest != null) {
            tagsRequest.cancel();
        }

        tags.clear();
        adapter.notifyDataSetChanged();
        progressLayout.setVisibility(View.VISIBLE);
        listView.removeHeaderView(headerView);
        listView.setRefreshEnabled(false);

        genresRequest = new GenresRequest(
                "Genres",
                clips -> onGenresLoaded(clips),
                error -> onGenresError(error),
                (BaseActivity) getActivity());
        startRequest(genresRequest);

        followingInitialized = false;
        followingLoaded = false;
        followingTags.clear();

        // Followed tags are fetched for the signed-in account's user id and limited to the five
        // listed tag types.
        final AuthAccountManager.AccountInfo accountInfo = Services.getUserSettings().getAccountInfo();
        tagsRequest = new ShowTagsRequest(accountInfo.userId,
                clips -> onFollowingLoaded(clips),
                error -> onFollowingError(error),
                (BaseActivity) getActivity());
        tagsRequest.setTypes(
                "tag",
                "show",
                "network",
                "league",
                "team");

        // Only one page is ever requested, so the maximum page size lets that page hold every
        // followed tag.
        tagsRequest.setPageSize(Integer.MAX_VALUE);
        startRequest(tagsRequest);
    }

    /**
     * Drops followed rows whose tag is no longer marked following. It runs when the fragment
     * becomes visible, so an unfollowed tag stays on screen until then.
     */
    private void removeUnfollowedTags()
    {
        final Iterator<Tag> tagIterator = followingTags.iterator();
        while (tagIterator.hasNext())
        {
            final Tag nextTag = tagIterator.next();
            if (!nextTag.following) {
                tagIterator.remove();
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Picks the message from genresLoaded: a genre response that succeeded but was empty gets the
     * refresh text, and a failure gets the unable-to-load text.
     */
    private void showEmptyState()
    {
        final int textId = genresLoaded ? R.string.alert_refresh_genres : R.string.alert_unable_to_load;
        emptyText.setText(getString(textId));

        // The header-count check keeps the header from being added a second time when this runs
        // again.
        if (listView.getHeaderViewsCount() < 2) {
            listView.addHeader(headerView);
        }
        // Refresh stays enabled so a pull can retry the load.
        listView.setRefreshEnabled(true);
    }

    /**
     * Each time the fragment becomes visible, followed rows that were unfollowed in the meantime
     * are removed.
     */
    @Override
    public void setUserVisibleHint(boolean uiInitializedUser)
    {
        super.setUserVisibleHint(uiInitializedUser);
        if (uiInitializedUser) {
            removeUnfollowedTags();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys must match the reads in onViewCreated; the "_2" keys belong to the followed section.
        outState.putBoolean("initialized", genresInitialized);
        outState.putBoolean("initialized_2", followingInitialized);
        outState.putBoolean("loaded", genresLoaded);
        outState.putBoolean("loaded_2", followingLoaded);

        outState.putParcelableArrayList("tags", tags);
        outState.putParcelableArrayList("tags_2", followingTags);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        listView.addHeader(headerView);
        listView.setAdapter(adapter);
        listView.removeHeaderView(headerView);
        listView.setRefreshEnabled(false);

        final IntroTagListFragment fragment = this;
        // RefreshHandler is an inner class, so each refresh reads and writes this fragment's
        // shared result fields and lists.
        listView.setOnRefreshRequestListener(fragment.new RefreshHandler());
        listView.setOnItemClickListener((parent, itemView, position, id) -> onItemClicked(parent, itemView, position, id));

        // Saved state is reused only when both first-load requests had finished; otherwise the
        // load starts over.
        if (savedInstanceState != null)
        {
            Log.i(logTag, "Loading from saved state");

            genresInitialized = savedInstanceState.getBoolean("initialized");
            followingInitialized = savedInstanceState.getBoolean("initialized_2");
            genresLoaded = savedInstanceState.getBoolean("loaded");
            followingLoaded = savedInstanceState.getBoolean("loaded_2");
            if (genresInitialized && followingInitialized)
            {
                final ArrayList<Tag> availableTags =  savedInstanceState.getParcelableArrayList("tags");
                // Only a non-empty genre list is restored. The followed list comes back with it
                // and is not filtered again.
                if (!availableTags.isEmpty())
                {
                    final ArrayList<Tag> followingList = savedInstanceState.getParcelableArrayList("tags_2");
                    followingTags.addAll(followingList);
                    tags.addAll(availableTags);

                    adapter.notifyDataSetChanged();
                    listView.setRefreshEnabled(true);
                }
                else {
                    // An empty saved genre list shows the empty state, with its message chosen
                    // from the restored genresLoaded.
                    showEmptyState();
                }
            }
            else {
                loadTags();
            }
        }
        else {
            loadTags();
        }

        // The listener is created once per fragment instance, so a recreated view does not
        // register a second one.
        if (updateListener == null)
        {
            updateListener = new Tag.TagChangeListener() {

                @Override
                public void onTagChanged(Tag tag)
                {
                    // A changed tag already in a list is replaced in place. A tag in neither list
                    // is appended to the followed section if it is now followed, and ignored
                    // otherwise.
                    if (!updateTag(tag))
                    {
                        if (tag.following)
                        {
                            followingTags.add(tag);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            };

            Tag.addListener(getActivity(), updateListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View baseView = inflater.inflate(R.layout.fragment_tag_list, container, false);
        listView = (RefreshingListView) baseView.findViewById(android.R.id.list);
        progressLayout = (FrameLayout) baseView.findViewById(R.id.layout_progress);

        // The list is passed as parent only for layout params; the header is not attached here.
        headerView = (FrameLayout) inflater.inflate(R.layout.list_header_no_data, listView, false);
        emptyText = (TextView) headerView.findViewById(R.id.text_try_again);

        return baseView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (updateListener != null) {
            // unregisterReceiver accepts the listener, so Tag.TagChangeListener is a
            // BroadcastReceiver; it is removed here when the fragment is destroyed.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateListener);
        }
    }

    /**
     * Maps list positions onto the two sections: view type 1 is the followed header, 3 a followed
     * tag, 0 the genre header and 2 a genre tag.
     */
    private class TagAdapter extends BaseAdapter
    {
        @Override
        public Object getItem(int position)
        {
            final int type = getItemViewType(position);
            Object object = null;

            if (type == 1) {
                object = getString(R.string.label_shows_uppercase);
            }
            else if (type == 3)
            {
                // Followed rows start right after their header, so position 1 maps to
                // followingTags[0].
                final int index = position - 1;
                object = followingTags.get(index);
            }
            else if (type == 0) {
                object = getString(R.string.label_genres_uppercase);
            }
            else if (type == 2)
            {
                // Genre rows come after both headers and the followed rows. Example: with 3
                // followed tags the genre header is at 4, so position 5 becomes 5 - (3 + 2) = 0.
                // With no followed tags, position 1 becomes 0.
                int index = position;
                final int followingSize = followingTags.size();

                if (followingSize > 0) {
                    index -= followingSize + 2; // Both section headers
                }
                else {
                    index--; //Header
                }

                object = tags.get(index);
            }
            else {
                Log.e(logTag, "Bad position in getItem");
            }

            return object;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            //Header 1 (if following > 0)
            //Following_1 ... Following_n
            //Header 2
            //Tags_1 ... Tags_n
            final int followingSize = followingTags.size();

            // Any position past the genre header keeps this default, type 2, a genre tag.
            int type = 2;
            if (followingSize > 0)
            {
                if (position == 0)
                {
                    type = 1;
                }
                else if (position > 0 && position <= followingSize)
                {
                    type = 3;
                }
                else if (position == followingSize + 1)
                {
                    type = 0;
                }
            }
            else if (position == 0)
            {
                type = 0;
            }

            return type;
        }

        /**
         * Four types, matching ids 0 to 3 from getItemViewType.
         */
        @Override
        public int getViewTypeCount()
        {
            return 4;
        }

        /**
         * Nothing is shown while the genre list is empty, even if followed tags exist. Example: 10
         * genres and 3 followed tags give 10 + 2 + 3 = 15 rows; with no followed tags, 10 + 1 =
         * 11.
         */
        @Override
        public int getCount()
        {
            final int genresSize = tags.size();
            final int followingSize = followingTags.size();

            int itemCount = 0;
            if (genresSize > 0)
            {
                int sectionCount = 1;
                if (followingSize > 0) {
                    sectionCount = 2 + followingSize;
                }

                itemCount = genresSize + sectionCount;
            }

            return itemCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final int type = getItemViewType(position);
            if (type == 0 || type == 1)
            {
                // A recycled view is reused only when it is the class this row needs; otherwise a
                // new one is built.
                final SectionHeaderView headerView = (convertView instanceof SectionHeaderView) ? (SectionHeaderView) convertView :
                    new SectionHeaderView(parent.getContext());

                headerView.setText((String) getItem(position));
                convertView = headerView;
            }
            else
            {
                TagItemView itemView = (convertView instanceof TagItemView) ? (TagItemView) convertView : null;
                if (itemView == null)
                {
                    final Context context = parent.getContext();
                    // New tag rows use the small list item height, show the follow control and
                    // hide the description.
                    final int height = getResources().getDimensionPixelSize(R.dimen.list_item_height_small);
                    itemView = new TagItemView(context, height);
                    itemView.setFollowVisibility(true);
                    itemView.setDescriptionVisibility(false);
                }

                itemView.setTag((Tag) getItem(position));
                convertView = itemView;
            }

            return convertView;
        }
    }

    /**
     * Pull-to-refresh handler. It tracks completion with its own done flags instead of the
     * initialized ones, leaves the old rows visible while loading, and writes its results into the
     * same shared fields as the first load.
     */
    private class RefreshHandler implements RefreshingListView.OnRefreshRequestListener
    {
        private boolean genresDone;
        private boolean followingDone;

        /**
         * Runs after each refresh callback and applies the results once both requests are done.
         * completeRefresh then runs on every path, so the refresh indicator always ends.
         */
        private void applyResultsIfBothDone()
        {
            if (genresDone && followingDone)
            {
                // A successful followed response replaces the followed section before the genre
                // result is checked.
                if (followingResult != null)
                {
                    followingTags.clear();
                    followingTags.addAll(followingResult.clips);
                }

                if (tagsResult != null)
                {
                    final List<Tag> finalTagList = tagsResult.clips;
                    if (finalTagList.size() > 0)
                    {
                        tags.clear();
                        tags.addAll(finalTagList);

                        listView.removeHeaderView(headerView);

                        if (followingResult != null) {
                            removeTagsAlsoFollowed();
                        }
                        else {
                            AppUtils.showShortToast(R.string.toast_load_shows_failed);
                        }

                        adapter.notifyDataSetChanged();

                        if (loadListener != null) {
                            loadListener.onLoaded(true);
                        }
                    }
                    else
                    {
                        // An empty genre response clears the genre rows, which hides both sections
                        // because getCount needs genre rows.
                        tags.clear();
                        adapter.notifyDataSetChanged();
                        showEmptyState();
                    }
                }
                else
                {
                    // After a failed genre refresh the existing genre rows stay. A toast appears
                    // only when genres had loaded before and rows are showing.
                    if (genresLoaded && tags.size() > 0) {
                        AppUtils.showShortToast(R.string.toast_load_genres_failed);
                    }

                    // New followed rows are still de-duplicated against the kept genre list.
                    if (followingResult != null)
                    {
                        removeTagsAlsoFollowed();
                        adapter.notifyDataSetChanged();
                    }
                }

                listView.completeRefresh();
            }
        }

        private void onRefreshGenres(ClipPage<Tag> result)
        {
            genresRequest = null;
            genresLoaded = true;
            genresDone = true;
            tagsResult = result;

            applyResultsIfBothDone();
        }

        /**
         * tagsResult stays null from onRefresh, which takes the keep-existing-genres path in
         * applyResultsIfBothDone.
         */
        private void onRefreshGenresError(VolleyError errorArgs)
        {
            Log.e(logTag, "Error refreshing tags", errorArgs);

            genresRequest = null;
            genresDone = true;

            applyResultsIfBothDone();
        }

        private void onRefreshFollowing(ClipPage<Tag> result)
        {
            tagsRequest = null;
            followingLoaded = true;
            followingDone = true;
            followingResult = result;

            applyResultsIfBothDone();
        }

        private void onRefreshFollowingError(VolleyError errorArgs)
        {
            Log.e(logTag, "Error refreshing following tags", errorArgs);

            tagsRequest = null;
            followingDone = true;

            applyResultsIfBothDone();
        }

        /**
         * Cancels any pending request, including one left from the first load, then starts both
         * requests again with the refresh callbacks. The lists are not cleared here.
         */
        @Override
        public void onRefresh()
        {
            genresDone = false;
            followingDone = false;
            tagsResult = null;
            followingResult = null;

            if (genresRequest != null) {
                genresRequest.cancel();
            }
            if (tagsRequest != null) {
                tagsRequest.cancel();
            }

            genresRequest = new GenresRequest(
                    "Genres",
                    clips -> onRefreshGenres(clips),
                    error -> onRefreshGenresError(error),
                    (BaseActivity) getActivity());
            startRequest(genresRequest);

            final AuthAccountManager.AccountInfo accountInfo = Services.getUserSettings().getAccountInfo();
            tagsRequest = new ShowTagsRequest(accountInfo.userId,
                    clips -> onRefreshFollowing(clips),
                    error -> onRefreshFollowingError(error),
                    (BaseActivity) getActivity());
            tagsRequest.setTypes(
                    "tag",
                    "show",
                    "network",
                    "league",
                    "team");

            tagsRequest.setPageSize(Integer.MAX_VALUE);
            startRequest(tagsRequest);
        }

    }

}
