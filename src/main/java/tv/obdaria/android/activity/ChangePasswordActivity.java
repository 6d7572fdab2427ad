/*
 * Keeps the done menu button in step with the password form. The fragment's submit-enabled
 * callback is cached in doneEnabled and applied to the menu item whenever it exists. Pressing done
 * disables the item and submits, and the finish callback closes the screen on success or enables
 * done again on failure.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import host.BaseActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ChangePasswordFragment;

/**
 * ChangePasswordActivity hosts the form for changing the password of the current
 * user account.
 */
public final class ChangePasswordActivity extends BaseActivity {

    private MenuItem doneItem;

    /**
     * Cached so that a state reported before the menu exists is still applied in
     * onCreateOptionsMenu; false keeps done disabled until the form enables it.
     */
    private boolean doneEnabled = false;
    private ChangePasswordFragment passwordFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        passwordFragment = (ChangePasswordFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_change_password);

        passwordFragment.setListener(new ChangePasswordFragment.PasswordFormListener() {
            @Override
            public void onChangeFinished(boolean succeeded) {
                // On failure done is enabled again, undoing the disable from onOptionsItemSelected
                // so the user can submit again.
                if (succeeded) {
                    finish();
                } else {
                    doneItem.setEnabled(true);
                }
            }

            @Override
            public void onSubmitEnabledChanged(boolean enabled) {
                doneEnabled = enabled;

                // doneItem is null until the options menu has been created.
                if (doneItem != null) {
                    doneItem.setEnabled(doneEnabled);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        this.getMenuInflater()
            .inflate(R.menu.menu_action_bar_change_password, menu);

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

            // Submit the password change
            passwordFragment.submitPasswordChange();

            return true;
        }

        // Any other item goes to the base class.
        return super.onOptionsItemSelected(item);
    }
}
