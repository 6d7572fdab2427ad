/*
 * Shows the stored bookmarks as a list grouped by station name, with a header row before each
 * group and an expiry label on every bookmark row. onViewCreated reads the bookmarks from the
 * store, buildRows sorts them and flattens them into the rows list, and BookmarkAdapter renders
 * that list with two view types. Expiry is measured against lastResumedAtMillis, which onResume
 * and a pull-to-refresh set to the current time before redrawing. Deleting a bookmark rebuilds the
 * rows from the store, or finishes the host activity once none remain.
 */
package tv.obdaria.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.api.AppUtils;
import app.api.BookmarkStore;
import app.clip.Intents;
import app.clip.Services;
import app.clip.ui.DialogBuilder;
import app.clip.ui.SectionHeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.obdaria.android.R;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkThumbnailView;
import tv.obdaria.android.view.RobotoTextView;

/**
 *  Displays the bookmarks created by the user.
 */
public final class BookmarkListFragment extends BaseListFragment {
    private static final String TAG = AppUtils.buildLogTag(BookmarkListFragment.class);



/**--------------------------------------------------------------------------- Inner Classes --------------------------------------------------------------------------------*/
    private static class BookmarkRow {
        /**
         * Set only on header rows; bookmark rows leave it null.
         */
        public final String sectionTitle;
        /**
         * Null marks a section header row; getItemViewType and onBookmarkClicked both test this
         * field to tell the two kinds apart.
         */
        public final BookmarkStore.Bookmark bookmark;

        public BookmarkRow(String sectionTitle, BookmarkStore.Bookmark bookmark) {
            this.sectionTitle = sectionTitle;
            this.bookmark = bookmark;
        }
    }


    /**
     * Handles the list's pull-to-refresh by recomputing expiry labels, not by reloading bookmarks.
     */
    private class BookmarkRefreshListener implements RefreshingListView.OnRefreshRequestListener {


        /**
         * Does not read the store again: it moves the expiry reference time to now, ends the
         * refresh indicator and redraws, so bindBookmark recomputes every countdown and expired
         * state.
         */
        private void refreshBookmarks() {

            lastResumedAtMillis = System.currentTimeMillis();

            listView.completeRefresh();
            adapter.notifyDataSetChanged();

        }



/**--------------------------------------------------------------------------- ListViewRefresh Public Methods --------------------------------------------------------------------------------*/
        @Override
        public void onRefresh() {

            // Queued with post, so the refresh work runs later on the thread that handles the
            // list's messages instead of inside the refresh callback.
            listView.post(this::refreshBookmarks);

        }
    }


    /**
     * One bookmark row; it keeps the bound bookmark and its expired state so the delete button and
     * the fragment's click handler can act on them.
     */
    private class BookmarkItemView extends LinearLayout {
        private BookmarkStore.Bookmark bookmark;
        /**
         * Recomputed on every bindBookmark; onBookmarkClicked reads it by casting the clicked row
         * view.
         */
        private boolean expired = false;
        private final RkThumbnailView thumbnailView;
        private final ImageView deleteButton;
        private final RobotoTextView expirationText;


/**----------------------------------------------------------------------------- Public View Methods ----------------------------------------------------------------------------*/
        public BookmarkItemView(Context context) {
            super(context);

            // Inflates the row layout into this LinearLayout itself, so the views found below are
            // its children.
            inflate(context, R.layout.list_item_bookmark, this);
            setOrientation(VERTICAL);

            this.thumbnailView = findViewById(R.id.view_thumbnail);
            this.deleteButton = findViewById(R.id.button_delete);
            this.expirationText = findViewById(R.id.text_expiration);

            deleteButton.setOnClickListener(this::onDeleteClicked);

        }


        /**
         * Called for new and recycled views alike, so every visual state it touches is set on both
         * branches.
         */
        public void bindBookmark(BookmarkStore.Bookmark bookmark) {

            this.bookmark = bookmark;
            thumbnailView.loadImage(bookmark.schedule, bookmark.timestamp);

            // Milliseconds left before expiry: show start plus configured lifetime minus the
            // reference time. Example: startTime 1000000, showTtlMillis 3600000,
            // lastResumedAtMillis 2800000 gives 1800000, which is 30 minutes.
            long diff = bookmark.schedule.startTime + showTtlMillis - lastResumedAtMillis;

            // A difference of exactly zero counts as expired.
            if (diff > 0) {

                expired = false;

                // Rounded up so a live bookmark never shows zero minutes: 61000 ms gives 2 and 1
                // ms gives 1.
                int min = (int) Math.ceil(diff / 60000.0);

                expirationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_bookmark_expiring, 0, 0, 0);
                expirationText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_1));
                // min is passed both to pick the plural form and as the format argument.
                expirationText.setText(getResources().getQuantityString(R.plurals.label_bookmark_expire_time, min, min));

                // Cleared because a recycled view may still carry the overlay from an expired
                // bookmark.
                thumbnailView.removeColorOverlay();

            } else {

                expired = true;

                expirationText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_bookmark_expired, 0, 0, 0);
                expirationText.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_13));
                expirationText.setText(getResources().getString(R.string.label_bookmark_expired));

                thumbnailView.setColorOverlay(R.color.list_expired_bookmark);
            }
        }

/**----------------------------------------------------------------------------- Private Methods ------------------------------------------------------------------------------*/
        private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
            // Positive-button handler of the confirmation dialog; removes whatever bookmark this
            // view holds when the button is pressed.
            removeBookmark(bookmark);
        }


        /**
         * The expired flag from the last bind decides whether a confirmation dialog is shown.
         */
        private void onDeleteClicked(View view) {

            if (expired) {

                // Clicking delete icon with an expired bookmark should remove it directly

                removeBookmark(bookmark);

            } else {

                // Ask for confirmation for non-expired bookmarks

                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.alert_delete_bookmark)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, this::onDeleteConfirmed)
                        .show();

            }
        }

    }

    /**
     * Reads the fragment's rows list directly, so any change made by buildRows must be followed by
     * notifyDataSetChanged.
     */
    private class BookmarkAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }


        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }


        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id changes whenever the rows are rebuilt.
            return position;
        }


        @Override
        public int getViewTypeCount() {
            // Must match the two values returned by getItemViewType so the list recycles headers
            // and bookmark rows separately.
            return 2;
        }


        @Override
        public int getItemViewType(int position) {
            // Type 0 is a section header, type 1 a bookmark row.
            return ((BookmarkRow) getItem(position)).bookmark == null ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (getItemViewType(position) == 0) {

                // A recycled view is reused only if it already has the needed class; otherwise a
                // new one is created.
                if (!(view instanceof SectionHeaderView))
                    view = new SectionHeaderView(parent.getContext());

                SectionHeaderView headerView = (SectionHeaderView) view;

                // toUpperCase uses the device's default locale.
                headerView.setText(((BookmarkRow) getItem(position)).sectionTitle.toUpperCase());

            } else {

                if (!(view instanceof BookmarkItemView))
                    view = new BookmarkItemView(parent.getContext());

                BookmarkItemView bookmarkView = (BookmarkItemView) view;

                bookmarkView.bindBookmark(((BookmarkRow) getItem(position)).bookmark);
            }

            return view;
        }


    }


/**------------------------------------------------------------------------------------ Fields --------------------------------------------------------------------------------*/
    private final ArrayList<BookmarkRow> rows = new ArrayList<>();
    private final BookmarkAdapter adapter = new BookmarkAdapter();

    private RefreshingListView listView;

    /**
     * Lifetime of a show after its start, read from resources in onAttach before any row is bound.
     */
    private int showTtlMillis;
    /**
     * Reference time for all expiry labels; only onResume and refreshBookmarks update it, so
     * labels do not change while the screen simply stays open.
     */
    private long lastResumedAtMillis = 0;
    private LinearLayout emptyView;


/**--------------------------------------------------------------------------- Private Helper Methods -------------------------------------------------------------------------*/
    private void removeBookmark(BookmarkStore.Bookmark bookmark) {

        // After removal the whole list is read back from the store, so a group whose last bookmark
        // was removed also loses its header.
        Services.getBookmarkStore().removeBookmark(bookmark);

        List<BookmarkStore.Bookmark> bookmarks = Services.getBookmarkStore().getBookmarks();

        if (bookmarks == null || bookmarks.isEmpty()) {

            // If no bookmarks are left, close the screen

            requireActivity().finish();

        } else {

            buildRows(bookmarks);
            adapter.notifyDataSetChanged();

        }

    }


    /**
     * Positive-button handler; it only closes the dialog, and removal happens in the dismiss
     * listener.
     */
    private static void dismissDialog(DialogBuilder dialog, View view) {
        dialog.dismiss();
    }


    /**
     * Called from the dismiss listener set in onBookmarkClicked, so the expired bookmark is
     * removed once the expiry message is closed.
     */
    private void removeExpiredBookmark(BookmarkRow row, DialogInterface dialogInterface) {
        removeBookmark(row.bookmark);
    }


    private void onBookmarkClicked(AdapterView<?> parent, View view, int position, long id) {

        // Header rows have a null bookmark and are ignored by the check below.
        BookmarkRow row = (BookmarkRow) parent.getItemAtPosition(position);

        if (row.bookmark != null) {

            try {


                // Assumes the clicked view is a BookmarkItemView; if the cast fails, the catch
                // below logs it and the click does nothing.
                if (((BookmarkItemView) view).expired) {

                    // Expired bookmarks can't be opened; show a message and remove the bookmark once dismissed

                    DialogBuilder builder = new DialogBuilder(getActivity());

                    builder.setTitleResource(R.string.label_expired);
                    builder.setMessageResource(R.string.alert_bookmark_unavailable);
                    builder.setPositiveButton(R.string.button_ok_uppercase, (view1) -> dismissDialog(builder, view1));
                    builder.setOnDismissListener((dialogInterface) -> removeExpiredBookmark(row, dialogInterface));
                    builder.show();


                } else {

                    // overridePendingTransition is called right after startActivity so it applies
                    // to this transition.
                    startActivity(Intents.segmentSelectionIntent(row.bookmark));
                    requireActivity().overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);

                }

            } catch (ClassCastException e) {
                Log.e(TAG, "Non-bookmark click");
            }

        }

    }


/*-------------------------------------------------------------------------- Object Comparators ---------------------------------------------------------------*/
    private static int compareBookmarks(BookmarkStore.Bookmark a, BookmarkStore.Bookmark b) {

        // Orders by station name ascending (case-sensitive String order), then by timestamp
        // descending within a station. Example: same station, a.timestamp 500 and b.timestamp 900
        // gives 400, so the 900 bookmark sorts first.
        int diff = a.schedule.station.name.compareTo(b.schedule.station.name);

        return diff == 0 ? (int) (b.timestamp - a.timestamp) : diff;
    }


/*-------------------------------------------------------------------------- View Adapter ---------------------------------------------------------------*/
    private void buildRows(List<BookmarkStore.Bookmark> bookmarks) {

        // Sorting makes each station's bookmarks contiguous, which the loop relies on because it
        // only compares each name with the previous one.
        Collections.sort(bookmarks, (a, b) -> compareBookmarks(a, b));
        rows.clear();

        // Holds the previous station name; starting at null makes the first bookmark always open a
        // group.
        String lastChannelId = null;

        for (BookmarkStore.Bookmark bookmark : bookmarks) {

            if (!bookmark.schedule.station.name.equals(lastChannelId)) {
                lastChannelId = bookmark.schedule.station.name;
                // Example: station names A, A, B give rows header A, bookmark, bookmark, header B,
                // bookmark.
                rows.add(new BookmarkRow(lastChannelId, null));
            }

            rows.add(new BookmarkRow(null, bookmark));

        }
    }


/**---------------------------------------------------------------------------- Fragment Overrides -----------------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_bookmark_list, container, false);

        listView = fragmentView.findViewById(android.R.id.list);
        emptyView = fragmentView.findViewById(R.id.layout_empty);

        return fragmentView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Resources res = getResources();
        // Read on attach so showTtlMillis is set before the view is created and rows are bound.
        showTtlMillis = res.getInteger(R.integer.show_ttl_millis);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Resetting the reference time and redrawing updates every expiry label each time the
        // screen returns.
        lastResumedAtMillis = System.currentTimeMillis();
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The adapter is set before rows are built; with an empty rows list it simply shows
        // nothing.
        listView.setAdapter(adapter);
        listView.setOnRefreshRequestListener(new BookmarkRefreshListener());
        listView.setOnItemClickListener(this::onBookmarkClicked);

        List<BookmarkStore.Bookmark> bookmarks = Services.getBookmarkStore().getBookmarks();

        // A null or empty result shows the empty layout instead of the list; the refresh and click
        // listeners stay attached either way.
        if (bookmarks != null && !bookmarks.isEmpty()) {

            buildRows(bookmarks);
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

        } else {

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }


    }


}
