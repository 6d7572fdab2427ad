/*
 * Hosts an EditProfileFragment and mirrors the fragment's submit state onto the save menu item.
 * The fragment can report that state before the options menu exists, so it is kept in saveEnabled
 * and applied when the menu is inflated. Pressing save disables the item and asks the fragment to
 * save. A successful result finishes the screen, and a failed one re-enables save.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import host.BaseActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.EditProfileFragment;

/**
 * Enables the user to edit the profile.
 */
public final class EditProfileActivity extends BaseActivity {
    private EditProfileFragment profileFragment;
    private MenuItem saveMenuItem;
    /**
     * Last submit state reported by the fragment; false until the fragment reports otherwise.
     */
    private boolean saveEnabled;

    public EditProfileActivity() {
        saveEnabled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        profileFragment = (EditProfileFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_edit_profile);
        profileFragment.setEditListener(new EditProfileFragment.ProfileEditListener() {
            @Override
            public void onSubmitStateChanged(boolean enabled) {
                saveEnabled = enabled;
                // Before onCreateOptionsMenu runs there is no item yet, and the stored flag is
                // applied there instead.
                if (saveMenuItem != null) {
                    saveMenuItem.setEnabled(saveEnabled);
                }
            }

            @Override
            public void onSaveResult(boolean ok) {
                if (ok) {
                    finish();
                } else {
                    // Re-enables the item that the save click disabled, so the user can retry.
                    saveMenuItem.setEnabled(true);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_action_bar_edit_profile, menu);
        saveMenuItem = menu.findItem(R.id.menu_save);
        saveMenuItem.setEnabled(saveEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            // Disabled before the save starts, so a second tap cannot start another save while one
            // is running; onSaveResult turns it back on if the save fails.
            saveMenuItem.setEnabled(false);
            profileFragment.saveProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
