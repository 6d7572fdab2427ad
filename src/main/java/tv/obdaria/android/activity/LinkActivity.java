/*
 * Entry point for incoming links, which forwards the user and then finishes at once. A set-up
 * account opens the linked clip, or the main screen when no clip id is found. Anyone else goes to
 * the connect screen with the link data attached.
 */
package tv.obdaria.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import accountauth.AuthAccountManager;

import app.clip.Intents;
import app.clip.Services;

import host.BaseActivity;

public final class LinkActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		actionBarEnabled = false;
		super.onCreate(savedInstanceState);

		// Handle by logged in status/initialization
		Intent intent;
		AuthAccountManager userSettings = Services.getUserSettings();
		boolean loggedIn = userSettings.isLoggedIn();
		// Account info is read only when logged in, thanks to short-circuit evaluation.
		boolean initialized = loggedIn && userSettings.getAccountInfo().initialized;
		if (initialized) {
			// Handle links
			String clipId = null;
			Uri uri = getIntent().getData();
			if (uri != null)
				clipId = uri.getLastPathSegment();

			if (clipId == null) {
				// Open the main screen
				intent = Intents.mainIntent(null);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				// Load page with clip
				intent = Intents.clipListByIdIntent(clipId);
			}
			startActivity(intent);
		} else {
			intent = Intents.connectIntent();
			// The original link data is passed on unchanged to the connect screen.
			intent.setData(getIntent().getData());

			if (loggedIn)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		finish();
	}
}
