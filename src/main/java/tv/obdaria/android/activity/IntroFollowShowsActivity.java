/*
 * Onboarding step where the user follows genres, with an action-bar search that swaps the genre
 * list for a tag search list. The Done button stays disabled until the genre fragment reports
 * through its load listener that it may be enabled. Done needs at least one followed tag. It then
 * sends a profile update marking the welcome step done, opens the main screen and finishes without
 * waiting for the reply. The query and the enabled state survive recreation. onCreateOptionsMenu,
 * which runs after onCreate, re-expands the search to restore the query.
 */
package tv.obdaria.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.api.AppUtils;

import app.clip.Intents;
import app.clip.Services;

import app.clip.ui.DialogBuilder;

import api.request.ProfileUpdateRequest;

import host.BaseActivity;

import model.Profile;

import com.android.volley.VolleyError;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.IntroTagListFragment;
import tv.obdaria.android.fragment.TagListFragment;
import tv.obdaria.android.view.RkSearchView;

public final class IntroFollowShowsActivity extends BaseActivity {
	private static final String TAG = AppUtils.buildLogTag(IntroFollowShowsActivity.class);
	private IntroTagListFragment genreListFragment;
	private TagListFragment tagSearchFragment;
	private FrameLayout genreListLayout;
	private FrameLayout searchListLayout;
	private TextView doneText;
	private TextView okText;
	private RkSearchView searchView;
	private MenuItem searchMenuItem;
	/**
	 * Applied to both the Done text and the search menu item by updateButtons.
	 */
	private boolean doneEnabled = false;
	/**
	 * Holds the live search text; it is null after search collapses and is saved across
	 * recreation.
	 */
	private String query;


	/**
	 * The menu item is null until onCreateOptionsMenu runs, so calls from onCreate or the load
	 * listener update only the Done text; onCreateOptionsMenu calls this again once the item
	 * exists.
	 */
	private void updateButtons() {
		doneText.setEnabled(doneEnabled);
		if (searchMenuItem != null)
			searchMenuItem.setEnabled(doneEnabled);
	}

	private static void dismissDialog(DialogBuilder dialog, View v) {
		dialog.dismiss();
	}

	private static void markWelcomeCompleted(Profile profile) {
		// Save flag
		Services.getUserSettings().setInitialized(true);
	}

	/**
	 * Even when the server call fails, the initialized flag is set locally, matching the success
	 * path.
	 */
	private static void onWelcomeError(VolleyError error) {
		// Something went wrong, log it
		Log.e(TAG, "Error setting welcomeFlowCompleted", error);

		// Save flag locally
		Services.getUserSettings().setInitialized(true);
	}

	private void onDoneClicked(View v) {
		// At least one followed genre is required; otherwise a dialog explains this and nothing is
		// sent.
		if (!genreListFragment.hasFollowedTags()) {
			// No tags chosen
			DialogBuilder dialog = new DialogBuilder(this);
			dialog.setTitleResource(R.string.alert_select_one_genre_title);
			dialog.setMessageResource(R.string.alert_select_one_genre);
			dialog.setPositiveButton(R.string.button_ok_uppercase, (view) -> dismissDialog(dialog, view));
			dialog.show();

		} else {
			// Tell the server we've done the welcome step
			submitRequest(new ProfileUpdateRequest(null, null, null,
				true, profile -> markWelcomeCompleted(profile), error -> onWelcomeError(error),
				this));

			// Launch the main activity
			startActivity(Intents.mainIntent(null));
			finish();
		}
	}

	private void onOkClicked(View v) {
		// Collapsing fires onCollapsed, which clears the search and shows the genre list again.
		searchMenuItem.collapseActionView();
	}

	private void setDoneEnabled(boolean enabled) {
		doneEnabled = enabled;
		updateButtons();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		actionBarEnabled = false;

		// Create and restore state
		super.onCreate(savedInstanceState);

		// Find our views
		setContentView(R.layout.activity_follow_shows);
		FragmentManager fragmentManager = getSupportFragmentManager();
		genreListFragment = (IntroTagListFragment)fragmentManager.findFragmentById(R.id.fragment_genre_list);
		tagSearchFragment = (TagListFragment)fragmentManager.findFragmentById(R.id.fragment_tag_search_list);
		genreListLayout = (FrameLayout)findViewById(R.id.layout_list_1);
		searchListLayout = (FrameLayout)findViewById(R.id.layout_list_2);
		doneText = (TextView)findViewById(R.id.text_done);
		okText = (TextView)findViewById(R.id.text_ok);

		// Watch for events
		doneText.setOnClickListener(view -> onDoneClicked(view));
		okText.setOnClickListener(view -> onOkClicked(view));
		// The genre fragment decides when Done may be pressed.
		genreListFragment.setLoadListener(enabled -> setDoneEnabled(enabled));

		// Restore state
		if (savedInstanceState != null) {
			// The restored query cannot be applied yet because the search view is created later in
			// onCreateOptionsMenu.
			query = savedInstanceState.getString("query");
			doneEnabled = savedInstanceState.getBoolean("enabled");
			updateButtons();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		super.onCreateOptionsMenu(paramMenu);
		getMenuInflater().inflate(R.menu.menu_action_bar_follow_shows, paramMenu);

		// Initialize the search menu item
		searchMenuItem = paramMenu.findItem(R.id.menu_search);
		searchView = (RkSearchView)searchMenuItem.getActionView();

		// Handle search view events
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				IntroFollowShowsActivity.this.query = query;
				// Every change is recorded, but a search runs only while the search view is
				// expanded.
				if (!searchView.isIconified()) {
					tagSearchFragment.searchTags(query);
				}
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String text) {
				// Hide the keyboard
				InputMethodManager imm = (InputMethodManager) IntroFollowShowsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

				return true;
			}
		});
		searchView.setSearchViewListener(new RkSearchView.SearchViewListener() {
			@Override
			public void onCollapsed() {
				// Clears the query and the search results, then swaps back to the genre list and
				// Done button.
				query = null;
				searchView.setQuery(null, false);
				tagSearchFragment.searchTags(null);
				genreListFragment.setUserVisibleHint(true);
				tagSearchFragment.setUserVisibleHint(false);
				genreListLayout.setVisibility(View.VISIBLE);
				doneText.setVisibility(View.VISIBLE);
				searchListLayout.setVisibility(View.GONE);
				okText.setVisibility(View.GONE);
			}

			@Override
			public void onExpanded() {
				// Expanding shows the search list and the OK button in place of the genre list and
				// Done.
				getActionBar().setIcon(R.drawable.icon_logo);
				searchView.setQueryHint(getString(R.string.hint_search_shows));
				genreListFragment.setUserVisibleHint(false);
				tagSearchFragment.setUserVisibleHint(true);
				genreListLayout.setVisibility(View.GONE);
				doneText.setVisibility(View.GONE);
				searchListLayout.setVisibility(View.VISIBLE);
				okText.setVisibility(View.VISIBLE);
			}
		});

		// Restore search query
		if (!TextUtils.isEmpty(query)) {
			// Expanding the view runs the text-change callback, which overwrites query, so the
			// saved value is kept here and reapplied afterwards.
			String oldSearch = query;

			// This will trigger query text changed
			searchMenuItem.expandActionView();

			// Restore query String that's been cleared
			query = oldSearch;
			searchView.setQuery(query, false);
		}

		// Applies the enabled state now that the search menu item exists.
		updateButtons();
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate and then reapplied in onCreateOptionsMenu.
		outState.putString("query", query);
		outState.putBoolean("enabled", doneEnabled);
	}
}
