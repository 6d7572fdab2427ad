/*
 * Shows two tabs of profile lists, friends at index 1 and followers for any other index, plus a
 * search list that replaces the tabs while the action-bar search view is expanded. Each tab's list
 * loads the first time it is shown, tracked by a flag. Both flags, the current tab and any
 * non-empty query are saved, so a recreated screen returns to the same tab without reloading and
 * reopens the search with its text. Friends loading uses auth pairs from the SocialLoginActivity
 * base. When the fragment reports a new source, a social login is verified and, on success, the
 * friends list reloads.
 */
package tv.obdaria.android.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.api.AppUtils;

import app.clip.Services;

import accountauth.AuthAccountManager;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ProfileListFragment;
import tv.obdaria.android.view.RkSearchView;
import tv.obdaria.android.view.RkTabView;

/**
 * Helps the user look for people to follow.
 */
public final class FindPeopleActivity extends SocialLoginActivity {
    private static final String TAG = AppUtils.buildLogTag(FindPeopleActivity.class);

    private FrameLayout friendsLayout;
    private FrameLayout searchLayout;
    private FrameLayout followersLayout;
    private TextView okButton;

    private RkTabView tabView;
    private ProfileListFragment friendsFragment;
    private ProfileListFragment searchFragment;
    private ProfileListFragment followersFragment;

    private RkSearchView searchView;
    private String query;

    /**
     * 1 means friends and anything else means followers. Searching does not change it, so closing
     * the search returns to this tab.
     */
    private int tabIndex;
    /**
     * Set as soon as the load is requested, not when it completes, so switching tabs never issues
     * the same load twice.
     */
    private boolean friendsLoaded;
    private boolean followersLoaded;

    public FindPeopleActivity() {
        tabIndex = 1; // Tabs start from 1
        friendsLoaded = false;
        followersLoaded = false;
    }

    private void onTabChanged(int previous, int current) {
        showTab(current);
    }

    private void onOkClicked(View view) {
        finish();
    }

    /**
     * Receives the result of loginForFriends, where 0 means success. The friends auth pair is used
     * only when hasFriendsPermission() is true; otherwise an empty string goes to the fragment.
     * The account pair from getAuthPair(2) is always sent.
     */
    private void onSocialLoginVerified(int result) {
        if (result == 0) {
            Log.i(TAG, "Social login verified");
            Pair<String, String> authKey = new Pair<>("", "");
            if (hasFriendsPermission()) {
                authKey = getAuthPair(1);
            }

            Pair<String, String> accountKey = getAuthPair(2);
            friendsFragment.reloadContactProfiles(accountKey.first, accountKey.second,
                    authKey.first, false, true);
        } else {
            Log.e(TAG, "Verify social login failed " + result);
        }
    }

    /**
     * Shows one tab, hides the other and flips the user-visible hints so that only the displayed
     * list is marked visible. It does not touch the search layout; onCollapsed hides that after
     * calling here.
     */
    private void showTab(int index) {
        tabIndex = index;
        if (index == 1) { // Friends
            friendsLayout.setVisibility(View.VISIBLE);
            followersLayout.setVisibility(View.GONE);
            friendsFragment.setUserVisibleHint(true);
            followersFragment.setUserVisibleHint(false);

            // Loaded only once
            if (!friendsLoaded) {
                // The flag is set before the request, so a reentrant call cannot start a second
                // load.
                friendsLoaded = true;
                Pair<String, String> authKey = new Pair<>("", "");
                if (hasFriendsPermission()) {
                    authKey = getAuthPair(1);
                }
                Pair<String, String> accountKey = getAuthPair(2);
                friendsFragment.loadContactProfiles(accountKey.first, accountKey.second, authKey.first, true);
            }
        } else { // Followers
            followersLayout.setVisibility(View.VISIBLE);
            friendsLayout.setVisibility(View.GONE);
            followersFragment.setUserVisibleHint(true);
            friendsFragment.setUserVisibleHint(false);

            if (!followersLoaded) {
                followersLoaded = true;
                // The followers list is loaded for the signed-in user's id from user settings.
                AuthAccountManager.AccountInfo info = Services.getUserSettings().getAccountInfo();
                followersFragment.loadFollowers(info.userId);
            }
        }
    }

    private void verifySocialLogin(int source) {
        Log.i(TAG, "Verify social login");
        // The outcome arrives asynchronously in onSocialLoginVerified.
        loginForFriends(source, this::onSocialLoginVerified, false);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.anim_activity_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_people);

        friendsLayout = (FrameLayout) findViewById(R.id.layout_list_friends);
        searchLayout = (FrameLayout) findViewById(R.id.layout_list_search);
        followersLayout = (FrameLayout) findViewById(R.id.layout_list_followers);
        okButton = (TextView) findViewById(R.id.text_ok);
        tabView = (RkTabView) findViewById(R.id.view_tab);

        FragmentManager fm = getSupportFragmentManager();
        friendsFragment = (ProfileListFragment) fm.findFragmentById(R.id.fragment_profile_friends_list);
        searchFragment = (ProfileListFragment) fm.findFragmentById(R.id.fragment_profile_search_list);
        followersFragment = (ProfileListFragment) fm.findFragmentById(R.id.fragment_profile_followers_list);

        tabView.setOnTabChangedListener(this::onTabChanged);

        // The loaded flags are restored before showTab so that it does not fetch lists the
        // fragments already hold. If "index" is absent, getInt returns 0, and showTab treats that
        // as the followers tab.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            friendsLoaded = savedInstanceState.getBoolean("loaded");
            followersLoaded = savedInstanceState.getBoolean("loaded_2");
            showTab(savedInstanceState.getInt("index"));
        } else {
            showTab(tabIndex);
        }

        // A source change starts a social login check, and a code change clears sessions through
        // the base class.
        friendsFragment.setSourceListener(new ProfileListFragment.SourceListener() {
            @Override
            public void onSourceChanged(int source) {
                verifySocialLogin(source);
            }

            @Override
            public void onCodeChanged(int code) {
                clearSessions(code);
            }
        });

        okButton.setOnClickListener(this::onOkClicked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_action_bar_find_people, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (RkSearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryText) {
                // Submitting only hides the keyboard and reports the event as handled; the search
                // itself runs on each text change.
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    im.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                // Recorded even when the view is iconified, so the latest text is what
                // onSaveInstanceState stores.
                query = newQuery;
                // Searches run only while the view is expanded; text changes that arrive while it
                // is iconified only update query.
                if (!searchView.isIconified()) {
                    searchFragment.searchByName(newQuery);
                }
                return true;
            }
        });

        searchView.setSearchViewListener(new RkSearchView.SearchViewListener() {
            @Override
            public void onExpanded() {
                ActionBar actionBar = getActionBar();
                actionBar.setIcon(R.drawable.icon_logo);

                searchView.setQueryHint(getString(R.string.hint_search_people));
                // While the search is open, the search list is the only fragment marked visible.
                searchFragment.setUserVisibleHint(true);
                friendsFragment.setUserVisibleHint(false);
                followersFragment.setUserVisibleHint(false);

                tabView.setVisibility(View.GONE);
                friendsLayout.setVisibility(View.GONE);
                followersLayout.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCollapsed() {
                // Closing the search clears the query and the search results. It then calls
                // showTab(tabIndex) to bring back the tab that was open before the search.
                query = null;
                searchView.setQuery(null, false);
                searchFragment.searchByName(null);
                searchFragment.setUserVisibleHint(false);

                tabView.setVisibility(View.VISIBLE);
                showTab(tabIndex);
                searchLayout.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
            }
        });

        if (!TextUtils.isEmpty(query)) {
            // Expanding can change query through the text listener, so the saved value is held in
            // temp, restored, and then replayed through setQuery.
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
        // An empty or null query is not saved. getString then returns null after a restore, and
        // the search stays collapsed.
        if (!TextUtils.isEmpty(query)) {
            outState.putString("query", query);
        }
        outState.putBoolean("loaded", friendsLoaded);
        outState.putBoolean("loaded_2", followersLoaded);
        outState.putInt("index", tabIndex);
    }
}
