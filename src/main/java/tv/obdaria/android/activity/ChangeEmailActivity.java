/*
 * Hosts the email change form and keeps a done menu button in step with it. The fragment reports
 * input validity, which is cached in doneEnabled and applied to the menu item once the item
 * exists. Pressing done disables the item and submits; the fragment's finish callback then closes
 * the screen on success or enables done again for another try. On a fresh start, the profile
 * passed in the intent is shown in the form.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.clip.Intents;

import host.BaseActivity;

import model.Profile;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ChangeEmailFragment;

public final class ChangeEmailActivity extends BaseActivity {

    private MenuItem doneItem;

    /**
     * Kept separately because validity can change before onCreateOptionsMenu has created doneItem;
     * it starts false.
     */
    private boolean doneEnabled;
    private ChangeEmailFragment emailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_email);

        emailFragment = (ChangeEmailFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_change_email);

        emailFragment.setListener(new ChangeEmailFragment.EmailChangeListener() {

            @Override
            public void onChangeFinished(boolean succeeded) {
                // On failure done is enabled again, undoing the disable from onOptionsItemSelected
                // so the user can retry.
                if (succeeded) {
                    finish();
                } else {
                    doneItem.setEnabled(true);
                }
            }

            @Override
            public void onInputValidChanged(boolean inputValid) {
                doneEnabled = inputValid;

                // doneItem is null until the options menu is created; the cached flag covers that
                // gap.
                if (doneItem != null) {
                    doneItem.setEnabled(doneEnabled);
                }
            }
        });

        // Skipped on recreation, so the intent's profile is not applied to the form again.
        if (savedInstanceState == null) {
            // Show provided initial information
            Profile record = this.getIntent()
                                 .getParcelableExtra(Intents.EXTRA_PROFILE);
            if (record != null) {
                emailFragment.showProfile(record);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.getMenuInflater()
            .inflate(R.menu.menu_action_bar_change_email, menu);

        // Enable the done button according to the current input state
        doneItem = menu.findItem(R.id.menu_done);
        doneItem.setEnabled(doneEnabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_done) {
            // Do not allow the button to be pressed twice
            doneItem.setEnabled(false);

            // Submit the email change
            emailFragment.submitEmailChange();
            return true;
        }

        // Any other item goes to the base class.
        return super.onOptionsItemSelected(item);
    }
}
