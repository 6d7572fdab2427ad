/*
 * Lets the user pick e-mail or phone contacts and send them invites. The next button is enabled
 * only while at least one contact is selected.
 */
package tv.obdaria.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.clip.Intents;

import host.BaseActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ContactListFragment;
import tv.obdaria.android.view.RobotoTextView;

public final class ContactListActivity extends BaseActivity {

    private ContactListFragment fragment;
    private RobotoTextView nextButton;

    private void updateNextButton(final int count) {
        nextButton.setEnabled(count > 0);
    }

    private void onNextClicked(final View v) {
        // Sends invites for the current selection, then closes the screen.
        fragment.sendInvites();
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place when BaseActivity's onCreate
        // runs.
        actionBarEnabled = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_list);

        fragment = (ContactListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_contact_list);

        nextButton = findViewById(R.id.text_next);

        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            // 1 loads e-mail contacts, 2 loads phone contacts
            final int dataSource = intent.getIntExtra(Intents.EXTRA_SOURCE, 0);
            // Any other source value, including the default 0, loads nothing. Loading happens only
            // on first creation; after recreation the fragment is restored by the manager.
            if (dataSource == 1) {
                fragment.loadEmailContacts();
            } else if (dataSource == 2) {
                fragment.loadPhoneContacts();
            }
        }

        // The listener reports the selection count, and a count of 0 disables next.
        fragment.setSelectionListener(this::updateNextButton);
        nextButton.setOnClickListener(this::onNextClicked);
    }
}
