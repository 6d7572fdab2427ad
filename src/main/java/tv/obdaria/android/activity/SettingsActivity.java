/*
 * Hosts the settings fragment and handles its callbacks for the Facebook, Twitter and Reddit
 * switches, plus a confirmed logout. Turning a switch off clears that service's stored session
 * through clearSessions. Turning it on starts loginForShare, whose callback unchecks the switch on
 * any nonzero result. The service codes passed are 1 for Facebook, 2 for Twitter and 3 for Reddit.
 */
package tv.obdaria.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.clip.Services;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.SettingsFragment;

import app.api.AppUtils;

public final class SettingsActivity extends SocialLoginActivity {
	private static final String LOG_TAG = AppUtils.buildLogTag(SettingsActivity.class);

	private SettingsFragment settingsFragment;

	private static void onLogoutConfirmed(DialogInterface dialog, int id) {
		// Runs only from the Yes button of the confirmation dialog in onLogoutClicked.
		Services.getUserSettings().logout();
	}

	private void onLogoutClicked(View view) {
		// The No button has a null listener, so it just closes the dialog without logging out.
		new AlertDialog.Builder(this)
				.setMessage(R.string.alert_confirm_logout)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, (dialog, id) -> onLogoutConfirmed(dialog, id))
				.show();
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		setContentView(R.layout.activity_settings);

		settingsFragment = (SettingsFragment)getFragmentManager().findFragmentById(R.id.fragment_settings);
		settingsFragment.setListener(new SettingsFragment.SettingsListener() {
			@Override
			public void onTwitterChanged(boolean checked) {
				if (!checked) {
					Log.i(LOG_TAG, "Clear twitter credential");
					clearSessions(2);
				} else {
					// Passes false as the third argument, where the Reddit settings screen's retry
					// passes true.
					loginForShare(2, this::onTwitterResult, false);
				}
			}

			private void onRedditResult(int result) {
				// Only the checkbox is reset on failure; unlike Facebook, no session is cleared
				// here.
				if (result != 0) {
					settingsFragment.setRedditChecked(false);
				}
			}

			@Override
			public void onRedditChanged(boolean checked) {
				if (!checked) {
					Log.i(LOG_TAG, "Clear reddit credential");
					clearSessions(3);
				} else {
					loginForShare(3, this::onRedditResult, false);
				}
			}

			private void onFacebookResult(int result) {
				// A failed Facebook login also clears any partial session before unchecking;
				// success refreshes the summary text to the connected state.
				if (result != 0) {
					clearSessions(1);
					settingsFragment.setFacebookChecked(false);
				} else {
					settingsFragment.updateFacebookSummary(true);
				}
			}

			@Override
			public void onFacebookChanged(boolean checked) {
				if (!checked) {
					Log.i(LOG_TAG, "Clear facebook credential");
					clearSessions(1);
					// The summary is updated alongside clearing, so it reads as disconnected as
					// soon as the switch goes off.
					settingsFragment.updateFacebookSummary(false);
				} else {
					loginForShare(1, this::onFacebookResult, false);
				}
			}

			private void onTwitterResult(int result) {
				if (result != 0) {
					settingsFragment.setTwitterChecked(false);
				}
			}
		});

		findViewById(R.id.text_logout).setOnClickListener(v -> onLogoutClicked(v));
	}
}
