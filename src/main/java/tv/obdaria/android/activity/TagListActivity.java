/*
 * Lists the teams for the tag passed in EXTRA_TAG and lets the user search within that tag. Two
 * TagListFragment instances sit in separate layouts, one for the full list and one for search
 * results. Expanding or collapsing the search view swaps which layout is shown and which fragment
 * is marked visible. The query text is kept in a field and saved across recreation, so the search
 * reopens with the same text once the menu is rebuilt.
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

import app.clip.Intents;

import host.BaseActivity;

import model.Tag;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.TagListFragment;
import tv.obdaria.android.view.RkSearchView;

public final class TagListActivity extends BaseActivity
{
    private Tag tagInfo;
    private String query;

    private FrameLayout listLayout;
    private FrameLayout searchLayout;
    private RkSearchView searchView;
    private TagListFragment listFragment;
    private TagListFragment searchFragment;

    /**
     * The exit animation is set right after super.finish so it applies to this close.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, R.anim.anim_activity_out);
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.activity_tag_list);

        listLayout = (FrameLayout) findViewById(R.id.layout_list_tag);
        searchLayout = (FrameLayout) findViewById(R.id.layout_list_search);
        listFragment = (TagListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tag_list);
        searchFragment = (TagListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_tag_search_list);

        // The launch intent must carry EXTRA_TAG, and its name becomes the title.
        tagInfo = getIntent().getParcelableExtra(Intents.EXTRA_TAG);
        getActionBar().setTitle(tagInfo.name);

        // The full list is loaded only on a fresh start; a recreation restores just the query.
        if (savedState != null)
        {
            query = savedState.getString("query");
        }
        else
        {
            listFragment.loadTeams(tagInfo, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_action_bar_tag_list, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (RkSearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting only hides the keyboard, since results already follow each text
                // change; returning true stops SearchView's default submit handling.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                {
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                query = newText;

                // While the search is collapsed, text changes update query but start no search.
                if (!searchView.isIconified())
                {
                    searchFragment.searchTeams(tagInfo, newText, false);
                }
                return true;
            }
        });

        searchView.setSearchViewListener(new RkSearchView.SearchViewListener()
        {
            @Override
            public void onExpanded()
            {
                getActionBar().setIcon(R.drawable.icon_logo);
                searchView.setQueryHint(getString(R.string.hint_search_teams));
                searchFragment.setUserVisibleHint(true);
                listFragment.setUserVisibleHint(false);
                searchLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
            }

            @Override
            public void onCollapsed()
            {
                // Collapsing clears the query and resets the search list with a null query before
                // the full list is shown again.
                query = null;
                searchView.setQuery(null, false);
                searchFragment.searchTeams(tagInfo, null, false);
                searchFragment.setUserVisibleHint(false);
                listFragment.setUserVisibleHint(true);
                searchLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);
            }
        });

        if (!TextUtils.isEmpty(query))
        {
            // Expanding can report text changes through the listener above, which overwrite query,
            // so the saved text is held in temp and put back before it is set in the view.
            String temp = query;
            searchItem.expandActionView();
            query = temp;
            searchView.setQuery(temp, false);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        savedState.putString("query", query);
    }
}
