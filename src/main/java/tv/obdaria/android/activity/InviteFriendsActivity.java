/*
 * Hosts the invite-friends fragment and answers its two requests: Facebook shares the app link
 * through the inherited helper, and Twitter opens a tweet-intent URL in the browser. Done simply
 * finishes.
 */
package tv.obdaria.android.activity;

import android.os.Bundle;
import android.view.View;

import app.api.AppUtils;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.InviteFriendsFragment;
import tv.obdaria.android.view.RobotoTextView;

public final class InviteFriendsActivity extends SocialLoginActivity {
	private void onDoneClicked(View view) {
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Find our views
		setContentView(R.layout.activity_invite_friends);
		InviteFriendsFragment fragment = (InviteFriendsFragment)getSupportFragmentManager().
			findFragmentById(R.id.fragment_invite_friends);
		RobotoTextView doneText = (RobotoTextView)findViewById(R.id.text_done);

		// Handle the invite requests
		fragment.setInviteListener(new InviteFriendsFragment.InviteListener() {
			@Override
			public void onFacebookRequested() {
				// Share link via Facebook and check results
				shareAppLinkToFacebook(result -> onFacebookShareResult(result));
			}

			@Override
			public void onTwitterRequested() {
				// Launch a browser with the tweet URL
				AppUtils.openUrlInBrowser(InviteFriendsActivity.this, String.format("https://twitter.com/intent/tweet?text=%s",
					getString(R.string.message_invite_friends)));
			}

			// A result of 0 means success; any other value shows the failure toast.
			private void onFacebookShareResult(int result) {
				if (result != 0)
					AppUtils.showShortToast(R.string.toast_facebook_invite_failed);
			}
		});

		// Handle the done button
		doneText.setOnClickListener(view -> onDoneClicked(view));
	}
}
