/*
 * Shows a full search results screen for one result type, with the search box open in the action
 * bar. The type and the starting query come from the launch intent, or the query comes from saved
 * state after recreation. Each text change goes to UniversalSearchFragment through its debounced
 * setter, and collapsing the search closes the screen. Activity and permission results go to the
 * location controller first and reach the base class only when it returns false.
 */
package tv.obdaria.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import app.clip.Intents;
import app.clip.Services;

import host.BaseActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.UniversalSearchFragment;
import tv.obdaria.android.view.RkSearchView;

public final class UniversalViewAllActivity extends BaseActivity
{
    private RkSearchView searchView;
    private UniversalSearchFragment searchFragment;

    private String query;

    /**
     * A false return means the location controller didn't handle the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (!Services.getLocationController().onActivityResult(requestCode, resultCode, intent))
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        setContentView(R.layout.activity_universal_view_all);

        searchFragment = (UniversalSearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_universal_search);

        Intent intent = getIntent();
        String type = intent.getStringExtra(Intents.EXTRA_TYPE);
        searchFragment.setType(type);

        // The intent's query is used only on a fresh start, so text typed later survives
        // recreation.
        if (savedState == null)
        {
            query = intent.getStringExtra(Intents.EXTRA_QUERY);
        }
        else
        {
            query = savedState.getString("query");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_action_bar_universal_view_all, menu);

        final MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (RkSearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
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

                // Text reaches the fragment only while the search is expanded, and
                // setQueryDebounced leaves the pacing of the actual search to the fragment.
                if (!searchView.isIconified())
                {
                    searchFragment.setQueryDebounced(query);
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
                searchView.setQueryHint(getString(R.string.hint_search));
            }

            @Override
            public void onCollapsed()
            {
                // Collapsing ends the screen: the query is cleared, the fragment gets a null query
                // and the activity finishes.
                query = null;
                searchFragment.setQueryDebounced(null);
                finish();
            }
        });

        if (!TextUtils.isEmpty(query))
        {
            // expandActionView can overwrite query through the listener, so the text is held in
            // temp and restored; clearFocus then leaves the box filled but unfocused.
            String temp = query;
            searchItem.expandActionView();
            query = temp;
            searchView.setQuery(temp, false);
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (!Services.getLocationController().onRequestPermissionsResult(requestCode, permissions, grantResults))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        savedState.putString("query", query);
    }
}
