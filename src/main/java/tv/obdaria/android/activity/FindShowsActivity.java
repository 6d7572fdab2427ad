/*
 * Shows four tabs of tag lists, indexed 1 for shows, 2 for genres, 3 for leagues and 4 for
 * networks, plus a tag search list that replaces the tabs while the action-bar search view is
 * expanded. Switching tabs hides the previous tab through hideTab and shows the new one, loading
 * each list the first time it appears. The four loaded flags, the tab index and the query are
 * saved, so a recreated screen does not fetch its tabs again. Tapping a league opens a tag list
 * screen built by Intents.tagListIntent, and the leagues list hides its follow controls.
 */
package tv.obdaria.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.clip.Intents;

import host.BaseActivity;

import model.Tag;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.TagListFragment;
import tv.obdaria.android.view.RkSearchView;
import tv.obdaria.android.view.RkTabView;

/**
 * Lets the user look for TV shows.
 */
public final class FindShowsActivity extends BaseActivity {
    private FrameLayout showsLayout;
    private FrameLayout genresLayout;
    private FrameLayout leaguesLayout;
    private FrameLayout networksLayout;
    private FrameLayout searchLayout;
    private TextView okButton;

    private RkTabView tabView;
    private TagListFragment showsFragment;
    private TagListFragment genresFragment;
    private TagListFragment leaguesFragment;
    private TagListFragment networksFragment;
    private TagListFragment tagSearchFragment;

    private RkSearchView searchView;
    private String query;

    /**
     * Valid tabs are 1 to 4. showTab stores any other value but shows nothing for it, and hideTab
     * ignores it.
     */
    private int tabIndex;
    private boolean genresLoaded;
    private boolean showsLoaded;
    private boolean leaguesLoaded;
    private boolean networksLoaded;

    public FindShowsActivity() {
        tabIndex = 1; // Tabs start from 1
        genresLoaded = false;
        showsLoaded = false;
        leaguesLoaded = false;
        networksLoaded = false;
    }

    /**
     * Only hides a tab; the loaded flag stays set, so showing the tab again does not reload it.
     */
    private void hideTab(int index) {
        if (index == 1) { // Shows
            showsLayout.setVisibility(View.GONE);
            showsFragment.setUserVisibleHint(false);
        } else if (index == 2) { // Genres
            genresLayout.setVisibility(View.GONE);
            genresFragment.setUserVisibleHint(false);
        } else if (index == 3) { // Leagues
            leaguesLayout.setVisibility(View.GONE);
            leaguesFragment.setUserVisibleHint(false);
        } else if (index == 4) { // Networks
            networksLayout.setVisibility(View.GONE);
            networksFragment.setUserVisibleHint(false);
        }
    }

    private void onTabChanged(int previous, int current) {
        showTab(current);
    }

    private void openShow(Tag show) {
        startActivity(Intents.tagListIntent(show));
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
    }

    private void onOkClicked(View view) {
        finish();
    }

    /**
     * Hides the previous tab only when the index changes. For example, restoring with index 3
     * hides tab 1, the constructor default, and shows leagues. Moving from 2 to 4 hides genres and
     * loads networks once. A repeat call with the same index, as after closing the search, just
     * shows that tab again.
     */
    private void showTab(int index) {
        int oldIndex = tabIndex;
        if (index != oldIndex) { // Tabs changed
            hideTab(oldIndex);
        }

        tabIndex = index;
        if (index == 1) { // Shows
            showsLayout.setVisibility(View.VISIBLE);
            showsFragment.setUserVisibleHint(true);

            // Loaded only once
            if (!showsLoaded) {
                showsLoaded = true;
                showsFragment.loadPopularShows();
            }
        } else if (index == 2) { // Genres
            genresLayout.setVisibility(View.VISIBLE);
            genresFragment.setUserVisibleHint(true);

            if (!genresLoaded) {
                genresLoaded = true;
                genresFragment.loadGenres();
            }
        } else if (index == 3) { // Leagues
            leaguesLayout.setVisibility(View.VISIBLE);
            leaguesFragment.setUserVisibleHint(true);

            if (!leaguesLoaded) {
                leaguesLoaded = true;
                leaguesFragment.loadSports();
            }
        } else if (index == 4) { // Networks
            networksLayout.setVisibility(View.VISIBLE);
            networksFragment.setUserVisibleHint(true);

            if (!networksLoaded) {
                networksLoaded = true;
                networksFragment.loadNetworks();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.anim_activity_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_shows);

        showsLayout = (FrameLayout) findViewById(R.id.layout_list_shows);
        genresLayout = (FrameLayout) findViewById(R.id.layout_list_genres);
        leaguesLayout = (FrameLayout) findViewById(R.id.layout_list_leagues);
        networksLayout = (FrameLayout) findViewById(R.id.layout_list_networks);
        searchLayout = (FrameLayout) findViewById(R.id.layout_list_search);
        okButton = (TextView) findViewById(R.id.text_ok);
        tabView = (RkTabView) findViewById(R.id.view_tab);

        FragmentManager fm = getSupportFragmentManager();
        showsFragment = (TagListFragment) fm.findFragmentById(R.id.fragment_shows_list);
        genresFragment = (TagListFragment) fm.findFragmentById(R.id.fragment_genres_list);
        leaguesFragment = (TagListFragment) fm.findFragmentById(R.id.fragment_leagues_list);
        networksFragment = (TagListFragment) fm.findFragmentById(R.id.fragment_networks_list);
        tagSearchFragment = (TagListFragment) fm.findFragmentById(R.id.fragment_tag_search_list);

        // League rows hide their follow controls and open a tag list when tapped; the other lists
        // get neither setting here.
        leaguesFragment.setFollowVisibility(false);
        tabView.setOnTabChangedListener(this::onTabChanged);
        leaguesFragment.setItemClickListener(this::openShow);
        okButton.setOnClickListener(this::onOkClicked);

        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            // The array is null when nothing was saved. Its order (shows, genres, leagues,
            // networks) must match the array written in onSaveInstanceState.
            boolean[] loaded = savedInstanceState.getBooleanArray("loaded");
            if (loaded != null) {
                showsLoaded = loaded[0];
                genresLoaded = loaded[1];
                leaguesLoaded = loaded[2];
                networksLoaded = loaded[3];
            }
            showTab(savedInstanceState.getInt("index"));
        } else {
            showTab(tabIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_action_bar_find_shows, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (RkSearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Submitting only hides the keyboard; the search runs on each text change.
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    im.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                query = newQuery;
                // Searches run only while the view is expanded; otherwise the text is only
                // recorded in query.
                if (!searchView.isIconified()) {
                    tagSearchFragment.searchTags(newQuery);
                }
                return true;
            }
        });

        searchView.setSearchViewListener(new RkSearchView.SearchViewListener() {
            @Override
            public void onExpanded() {
                // Every tab list is hidden and marked not visible, so only the search list shows
                // and counts as visible.
                getActionBar().setIcon(R.drawable.icon_logo);
                searchView.setQueryHint(getString(R.string.hint_search_shows));
                showsFragment.setUserVisibleHint(false);
                genresFragment.setUserVisibleHint(false);
                leaguesFragment.setUserVisibleHint(false);
                networksFragment.setUserVisibleHint(false);
                tagSearchFragment.setUserVisibleHint(true);

                tabView.setVisibility(View.GONE);
                showsLayout.setVisibility(View.GONE);
                genresLayout.setVisibility(View.GONE);
                leaguesLayout.setVisibility(View.GONE);
                networksLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCollapsed() {
                // Clears the query and the search results. It then calls showTab(tabIndex), which
                // finds the same index and so only shows that tab again without hiding anything.
                query = null;
                searchView.setQuery(null, false);
                tagSearchFragment.searchTags(null);
                tagSearchFragment.setUserVisibleHint(false);

                tabView.setVisibility(View.VISIBLE);
                showTab(tabIndex);
                searchLayout.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
            }
        });

        if (!TextUtils.isEmpty(query)) {
            // Expanding can change query through the text listener, so the saved value is held in
            // temp and restored before setQuery replays it.
            String temp = query;
            searchItem.expandActionView();
            query = temp;
            // Triggers onQueryTextChange()
            searchView.setQuery(temp, false);
        }

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", tabIndex);
        // The order here must match the order in which onCreate reads the array back.
        outState.putBooleanArray("loaded", new boolean[]{
                showsLoaded, genresLoaded, leaguesLoaded, networksLoaded});
        // Saved even when null or empty; in that case the isEmpty check in onCreateOptionsMenu
        // keeps the search collapsed.
        outState.putString("query", query);
    }
}
