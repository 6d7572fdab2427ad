/*
 * Shows two tabbed lists of what the signed-in user follows: tags on tab index 1 and profiles on
 * any other index. Each list loads only the first time its tab is shown, which the loaded flags
 * track. Follow-state listeners registered in onCreate only set edited flags, and onResume uses
 * those flags to reload the changed list when the user comes back. The tab index and all four
 * flags go into the saved Bundle, so a recreated activity keeps its tab and does not load a list
 * twice.
 */
package tv.obdaria.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.clip.Services;

import broadcast.Broadcaster;

import host.BaseActivity;

import model.Profile;
import model.Tag;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ProfileListFragment;
import tv.obdaria.android.fragment.TagListFragment;
import tv.obdaria.android.view.RkTabView;

public final class FollowActivity extends BaseActivity {
    private TagListFragment tagListFragment;
    private ProfileListFragment profileListFragment;
    private FrameLayout tagListLayout;
    private FrameLayout profileListLayout;
    private TextView findMoreButton;
    private Profile.FollowStateListener profileFollowListener;
    private Tag.FollowStateListener tagFollowListener;
    /**
     * Starts at 1, so a fresh launch opens the tag list; showTab treats every other value as the
     * profile tab.
     */
    private int tabIndex = 1;
    private boolean profilesLoaded = false;
    private boolean showsLoaded = false;
    /**
     * The edited flags are set by follow-state broadcasts and cleared by onResume after it reloads
     * the list.
     */
    private boolean profilesEdited = false;
    private boolean showsEdited = false;

    private void onTabChanged(int oldIndex, int newIndex) {
        showTab(newIndex);
    }

    /**
     * The button opens the finder that matches the visible tab, using the current-activity "stay"
     * animation while the new screen animates in.
     */
    private void onFindMoreClicked(View view) {
        if (tabIndex == 1) {
            startActivity(new Intent(this, FindShowsActivity.class));
        } else {
            startActivity(new Intent(this, FindPeopleActivity.class));
        }
        overridePendingTransition(R.anim.anim_activity_in, R.anim.anim_activity_stay);
    }

    /**
     * Swaps the visible FrameLayout and fragment visibility hints, and records the index for
     * onSaveInstanceState. The first visit to a tab starts its load and sets the loaded flag, so
     * switching back and forth does not reload; later refreshes come only from onResume.
     */
    private void showTab(int index) {
        tabIndex = index;
        if (index == 1) {
            findMoreButton.setText(R.string.label_find_more_shows);
            tagListLayout.setVisibility(View.VISIBLE);
            profileListLayout.setVisibility(View.GONE);
            tagListFragment.setUserVisibleHint(true);
            profileListFragment.setUserVisibleHint(false);
            if (!showsLoaded) {
                showsLoaded = true;
                tagListFragment.loadShowTags(Services.getUserSettings().getAccountInfo().userId);
            }
        } else {
            findMoreButton.setText(R.string.label_find_more_people);
            tagListLayout.setVisibility(View.GONE);
            profileListLayout.setVisibility(View.VISIBLE);
            tagListFragment.setUserVisibleHint(false);
            profileListFragment.setUserVisibleHint(true);
            if (!profilesLoaded) {
                profilesLoaded = true;
                profileListFragment.loadFollowing(Services.getUserSettings().getAccountInfo().userId);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find our views
        setContentView(R.layout.activity_follow);
        findMoreButton = (TextView)findViewById(R.id.button_find_more);
        tagListLayout = (FrameLayout)findViewById(R.id.layout_list_1);
        profileListLayout = (FrameLayout)findViewById(R.id.layout_list_2);
        RkTabView tabView = (RkTabView)findViewById(R.id.view_tab);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // These fragments come from the layout inflated above, so they exist before showTab below
        // uses them.
        tagListFragment = (TagListFragment)fragmentManager.findFragmentById(R.id.fragment_tag_list);
        profileListFragment = (ProfileListFragment)fragmentManager.findFragmentById(R.id.fragment_profile_list);

        // Watch the tabs and buttons
        tabView.setOnTabChangedListener((oldIndex, newIndex) -> onTabChanged(oldIndex, newIndex));
        findMoreButton.setOnClickListener(view -> onFindMoreClicked(view));

        // Restore settings
        if (savedInstanceState != null) {
            // Keys without a suffix belong to profiles and keys with "_2" to shows; they must
            // match onSaveInstanceState.
            profilesEdited = savedInstanceState.getBoolean("edited");
            showsEdited = savedInstanceState.getBoolean("edited_2");
            profilesLoaded = savedInstanceState.getBoolean("loaded");
            showsLoaded = savedInstanceState.getBoolean("loaded_2");
            // Because the loaded flags are restored first, showTab does not load a list again that
            // was already loaded before recreation.
            showTab(savedInstanceState.getInt("index"));
        } else {
            // A fresh start shows tab 1, which triggers the first tag load.
            showTab(tabIndex);
        }

        // Watch for changes
        profileFollowListener = new Profile.FollowStateListener() {
            @Override
            public void onFollowChanged(boolean stateApplied) {
                profilesEdited = true;
            }
        };
        // Both listeners are removed through Broadcaster in onDestroy.
        Profile.addListener(this, profileFollowListener);
        tagFollowListener = new Tag.FollowStateListener() {
            @Override
            public void onFollowChanged(boolean stateApplied) {
                showsEdited = true;
            }
        };
        Tag.addListener(this, tagFollowListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover the case where onCreate never got as far as assigning a listener.
        if (profileFollowListener != null)
            Broadcaster.getInstance(this).unregisterReceiver(profileFollowListener);
        if (tagFollowListener != null)
            Broadcaster.getInstance(this).unregisterReceiver(tagFollowListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A reload runs only after a follow change was broadcast; the flag is cleared first so the
        // next resume does not reload again.
        if (profilesEdited) {
            profilesEdited = false;
            profileListFragment.loadFollowing(Services.getUserSettings().getAccountInfo().userId);
        }
        if (showsEdited) {
            showsEdited = false;
            tagListFragment.loadShowTags(Services.getUserSettings().getAccountInfo().userId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same keys in onCreate.
        outState.putInt("index", tabIndex);
        outState.putBoolean("loaded", profilesLoaded);
        outState.putBoolean("loaded_2", showsLoaded);
        outState.putBoolean("edited", profilesEdited);
        outState.putBoolean("edited_2", showsEdited);
    }
}
