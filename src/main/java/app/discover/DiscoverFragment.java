/*
 * Shows a list of discover entries fetched through a DiscoverRequest, with a fixed default entry
 * placed first, and opens a clip list for the tapped entry. maybeLoadDiscovers runs on resume and
 * on hidden changes; it skips while a load is running or while the fragment is not visible or not
 * added, and it reuses cached items unless fetchOnResume is set. Each load cancels the previous
 * request and any pending refresh, then schedules RefreshTask again on a main-thread handler: one
 * day after success, ten minutes after failure. On failure a try-again header appears and
 * pull-to-refresh is turned on; a successful refresh removes that header.
 */
package app.discover;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.clip.Intents;
import app.api.AppUtils;
import api.request.DiscoverRequest;
import host.BaseActivity;
import model.Discover;
import com.android.volley.VolleyError;

import androidx.fragment.app.FragmentActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.activity.MainActivity;
import tv.obdaria.android.fragment.BaseListFragment;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkNetworkImageView;
import tv.obdaria.android.view.RobotoTextView;

public final class DiscoverFragment extends BaseListFragment {
    private static final String TAG = AppUtils.buildLogTag(DiscoverFragment.class);
    /**
     * The adapter reads items directly, so items is the list's backing data; only
     * onDiscoversLoaded changes it, and it calls notifyDataSetChanged afterwards.
     */
    private final DiscoverAdapter adapter = new DiscoverAdapter();
    private final ArrayList<Discover> items = new ArrayList<Discover>();
    private Runnable refreshTask;
    private Handler handler;
    private RefreshingListView listView;
    private FrameLayout headerView;
    private FrameLayout progressLayout;
    private DiscoverRequest discoverRequest;
    private TextView headerText;
    /**
     * hasLoaded chooses the header text, and loading keeps maybeLoadDiscovers from starting a
     * second request. visible is true only between onResume and onPause.
     */
    private boolean hasLoaded = false;
    private boolean loading = false;
    private boolean visible = false;
    /**
     * Set by RefreshTask when the app is in the background, so the next maybeLoadDiscovers goes to
     * the network instead of reusing items; it is kept across state saves under "fetch".
     */
    private boolean fetchOnResume = false;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);
        listView = (RefreshingListView)rootView.findViewById(android.R.id.list);
        progressLayout = (FrameLayout)rootView.findViewById(R.id.layout_progress);
        // Try again
        headerView = (FrameLayout)inflater.inflate(
                R.layout.list_header_no_data_dark,
                listView,
                false);
        headerText = (TextView)headerView.findViewById(R.id.text_try_again);

        return rootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Drops any scheduled reload so RefreshTask does not fire after the views are gone.
        handler.removeCallbacks(refreshTask);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        refreshTask = new RefreshTask();
    }

    @Override public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adding the header before setAdapter lets the list accept headers later; it is removed at
        // once so it shows only through showHeaderState.
        listView.addCustomHeaderView(headerView, null, false);
        listView.setAdapter(adapter);
        listView.removeHeaderView(headerView);
        listView.setOnRefreshRequestListener(new RefreshListener());
        // Pull-to-refresh stays off until showHeaderState turns it on after a failure.
        listView.setRefreshEnabled(false);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            FragmentActivity activity = getActivity();
            Intent intent = Intents.clipListByDiscoverIntent(
                    (Discover)parent.getItemAtPosition(position));
            startActivity(intent);
            if (activity instanceof MainActivity) {
                ((MainActivity)activity).clearSearchFocus();
            }
        });
        if (savedInstanceState != null) {
            fetchOnResume = savedInstanceState.getBoolean("fetch");
        }
    }

    public void scrollToTop() {
        listView.setSelection(0);
    }

    @Override public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override public void onResume() {
        super.onResume();
        visible = true;
        maybeLoadDiscovers();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fetch", fetchOnResume);
    }

    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        maybeLoadDiscovers();
    }

    private void loadDiscovers(final ResultCallback callback) {
        // Cancelling the request in flight leaves only the newest request able to change items and
        // call its callback.
        if (discoverRequest != null) {
            discoverRequest.cancel();
            discoverRequest = null;
        }

        // Removing the pending task keeps at most one reload scheduled, because both result
        // handlers post it again.
        handler.removeCallbacks(refreshTask);

        // Load the discovers
        discoverRequest = new DiscoverRequest(
                discovers -> onDiscoversLoaded(callback, discovers),
                error -> onDiscoversError(callback, error),
                (BaseActivity)getActivity()
        );
        // Asks for every entry in one page, so no paging is needed.
        discoverRequest.setPageSize(Integer.MAX_VALUE);
        submitRequest(discoverRequest);
    }

    private void onDiscoversLoaded(final ResultCallback callback, final List<Discover> discovers) {
        items.clear();
        // The default entry always takes position 0; for example, 3 fetched entries give 4 rows.
        items.add(Discover.DEFAULT);
        items.addAll(discovers);
        adapter.notifyDataSetChanged();
        if (callback != null) {
            callback.onResult(true);
        }
        // 24 * 3600 * 1000 is 86,400,000 ms, one day, which fits in an int.
        handler.postDelayed(refreshTask, 24 * 3600 * 1000);
    }

    private void onDiscoversError(final ResultCallback callback, final VolleyError error) {
        Log.e(TAG, "Error getting discovers", error);
        if (callback != null) {
            callback.onResult(false);
        }
        // 10 * 60 * 1000 is 600,000 ms, so a failed load is retried after ten minutes.
        handler.postDelayed(refreshTask, 10 * 60 * 1000);
    }

    /**
     * Callback for loads started by maybeLoadDiscovers; it hides the progress overlay that they
     * showed.
     */
    private void onLoadFinished(boolean success) {
        loading = false;
        progressLayout.setVisibility(View.GONE);
        if (success) {
            hasLoaded = true;
            if (!items.isEmpty()) {
                adapter.notifyDataSetChanged();
            } else {
                showHeaderState();
            }
        } else {
            Log.i(TAG, "Load discovers failed");
            showHeaderState();
        }
    }

    private void maybeLoadDiscovers() {
        if ((loading) || (!visible) || (!isAdded())) {
            return;
        }

        // Clears the previous error state first; showHeaderState restores it if this load fails.
        listView.removeHeaderView(headerView);
        listView.setRefreshEnabled(false);

        // A cached list is shown without a request unless a background refresh asked for a fetch.
        if ((!items.isEmpty()) && (!fetchOnResume)) {
            hasLoaded = true;
            adapter.notifyDataSetChanged();
        } else {
            loading = true;
            progressLayout.setVisibility(View.VISIBLE);
            loadDiscovers(this::onLoadFinished);
        }
    }

    private void showHeaderState() {
        headerText.setText(hasLoaded
                           ? R.string.alert_refresh_discover
                           : R.string.alert_unable_to_load);
        // Adds the header only while fewer than two headers are present, so repeated failures do
        // not stack it.
        if (listView.getHeaderViewsCount() < 2) {
            listView.addHeaderView(headerView, null, false);
        }
        listView.setRefreshEnabled(true);
    }

    private interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * A fixed-height list row built from list_item_discover. bind shows the title and loads the
     * image URL, or a bundled drawable when the entry has no URL.
     */
    private static class DiscoverItemView extends RelativeLayout {
        private final RkNetworkImageView imageView;
        private final RobotoTextView titleView;

        public DiscoverItemView(final Context context) {
            super(context);
            setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.list_item_height)));
            inflate(context, R.layout.list_item_discover, this);
            setBackgroundResource(R.color.background);
            this.imageView = (RkNetworkImageView)findViewById(R.id.image);
            this.titleView = (RobotoTextView)findViewById(R.id.text_title);
        }

        public void bind(final Discover discover) {
            titleView.setText(discover.title);
            final URL imageUrl = discover.imageUrl;
            if (imageUrl != null) {
                imageView.setImageUrl(imageUrl.toString());
            } else {
                imageView.setImageBitmapDirect(BitmapFactory.decodeResource(getResources(),
                        R.drawable.icon_tabs_home_selected));
            }
        }
    }

    private class DiscoverAdapter extends BaseAdapter {
        @Override public int getCount() {
            return items.size();
        }

        /**
         * Out-of-range positions are logged and give null instead of throwing.
         */
        @Override public Object getItem(final int position) {
            Object result = null;
            if ((position >= 0) && (position < items.size())) {
                result = items.get(position);
            } else {
                Log.e(TAG, "Bad position");
            }
            return result;
        }

        @Override public long getItemId(final int position) {
            return position;
        }

        @Override public View getView(final int position, View convertView,
                                      final ViewGroup parent) {
            View view = convertView;
            // A recycled view is reused only if it is already a DiscoverItemView; any other view
            // is replaced.
            if (!(view instanceof DiscoverItemView)) {
                view = new DiscoverItemView(parent.getContext());
            }
            ((DiscoverItemView)view).bind((Discover)getItem(position));
            return view;
        }
    }

    private class RefreshListener implements RefreshingListView.OnRefreshRequestListener {
        /**
         * Unlike maybeLoadDiscovers, this shows no progress overlay; the list's own refresh
         * indicator is ended by completeRefresh.
         */
        @Override public void onRefresh() {
            loading = true;
            loadDiscovers(this::onRefreshFinished);
        }

        private void onRefreshFinished(boolean success) {
            loading = false;
            listView.completeRefresh();
            if (success) {
                hasLoaded = true;
                if (!items.isEmpty()) {
                    // On success the pull-to-refresh and the header are turned off again, matching
                    // the normal state set up in onViewCreated.
                    listView.setRefreshEnabled(false);
                    listView.removeHeaderView(headerView);
                    adapter.notifyDataSetChanged();
                } else {
                    showHeaderState();
                }
            } else {
                Log.i(TAG, "Refresh discovers failed");
                showHeaderState();
            }
        }
    }

    private class RefreshTask implements Runnable {
        @Override public void run() {
            if (RkApplication.isInForeground()) {
                // With a null callback only items and the next schedule change; the header and
                // progress state stay as they were.
                loadDiscovers(null);
            } else {
                // In the background no request is made; the next resume reloads because
                // fetchOnResume is now true.
                fetchOnResume = true;
            }
        }
    }
}
