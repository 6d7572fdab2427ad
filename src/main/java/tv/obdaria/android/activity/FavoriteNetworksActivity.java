/*
 * Shows a list fragment of networks and the user's favorites, filled from the launch extras only
 * on first creation. Text typed in the search box filters that list as the user types. Tapping
 * done locks both the done text and the search box and asks the fragment to save; the fragment's
 * result callback either finishes the screen or unlocks the controls for another try. The cancel
 * menu item closes the screen without asking the fragment to save.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.clip.Intents;

import host.BaseActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.FavoriteNetworksListFragment;

/**
 * Lets the user select favorite networks.
 */
public final class FavoriteNetworksActivity extends BaseActivity {
    private EditText searchEdit;
    private FavoriteNetworksListFragment listFragment;
    private TextView doneText;

    /**
     * Registered as the fragment's listener, so it runs with the outcome of saveFavorites. On
     * failure it undoes the disabling done in onDoneClicked.
     */
    private void onResultReceived(boolean ok) {
        if (ok) {
            finish();
        } else {
            doneText.setEnabled(true);
            searchEdit.setEnabled(true);
        }
    }

    /**
     * Both controls are disabled first, so the filter cannot change and done cannot be tapped
     * again while the save is in progress.
     */
    private void onDoneClicked(View view) {
        doneText.setEnabled(false);
        searchEdit.setEnabled(false);
        listFragment.saveFavorites();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_networks);
        listFragment = (FavoriteNetworksListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_favorite_network_list);

        doneText = (TextView) findViewById(R.id.text_done);
        listFragment.setListener(this::onResultReceived);
        doneText.setOnClickListener(this::onDoneClicked);

        searchEdit = (EditText) findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No implementation
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No implementation
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each of the characters * ( ) ? + becomes a space before filtering. For example,
                // "news (hd)" is passed on as "news  hd ".
                listFragment.filterNetworks(s.toString().replaceAll("[*()?+]", " "));
            }
        });

        // Only a fresh start fills the list; after recreation the fragment keeps what it already
        // holds. This assumes the launch intent carries extras.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            listFragment.setNetworks(
                    extras.getParcelableArrayList(Intents.EXTRA_NETWORKS),
                    extras.getStringArrayList(Intents.EXTRA_FAVORITES)
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_action_bar_favorite_networks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_cancel) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
