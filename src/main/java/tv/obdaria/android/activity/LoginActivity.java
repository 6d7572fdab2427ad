/*
 * Login screen that may be started by AccountManager with an authenticator response to answer. The
 * login button is disabled while a login runs and hides the keyboard. The fragment's listener
 * re-enables the button on error or follows form validity. On success it stores the result extras
 * and finishes. The overridden finish answers the authenticator exactly once: it sends the stored
 * extras if login succeeded, otherwise a cancellation, which covers the cancel button and every
 * other exit.
 */
package tv.obdaria.android.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.api.AppUtils;

import app.clip.Intents;

import host.BaseActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.LoginFragment;

public final class LoginActivity extends BaseActivity {
    private static final String TAG = AppUtils.buildLogTag(LoginActivity.class);
	private LoginFragment loginFragment;
	private TextView loginButton;
	private boolean responseRequired = false;
	private AccountAuthenticatorResponse authenticatorResponse;
	private Bundle resultExtras;


	private void onCancelClicked(View view) {
		finish();
	}

	private void onLoginClicked(View view) {
		// Update buttons and UI
		loginButton.setEnabled(false);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(loginButton.getWindowToken(), 0);

		// Start async operation
		loginFragment.login();
	}


	@Override
	public void finish() {
		// Handle the account callback before finishing
		if (responseRequired && (authenticatorResponse != null)) {
			if (resultExtras != null) {
				authenticatorResponse.onResult(resultExtras);
			} else {
				authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			authenticatorResponse = null;
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Find our views
		setContentView(R.layout.activity_login);
		loginButton = (TextView)findViewById(R.id.text_login);
		loginFragment = (LoginFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_login);

		// Handle button actions
		((TextView)findViewById(R.id.text_cancel)).setOnClickListener(view -> onCancelClicked(view));

		// Check for authenticator callback
		Intent intent = getIntent();
		// When the extra is absent this defaults to true, so an authenticator response is answered
		// unless the caller opts out.
		responseRequired = intent.getBooleanExtra(Intents.EXTRA_RESPOND, true);
		authenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (authenticatorResponse != null) {
			// Tells AccountManager the request is still being handled by this screen.
			authenticatorResponse.onRequestContinued();
		} else {
			Log.w(TAG, "No authenticator response");
		}

		loginButton.setOnClickListener(view -> onLoginClicked(view));

		// Handle login fragment events
		loginFragment.setLoginListener(new LoginFragment.LoginListener() {
			@Override
			public void onLoginError() {
				loginButton.setEnabled(true);
			}

			@Override
			public void onLoginSuccess(Intent intent) {
				// The extras are kept so that finish hands them to the authenticator response.
				resultExtras = intent.getExtras();

				// Finish with our given intent
				setResult(RESULT_OK, intent);
				finish();
			}

			@Override
			public void onFormValidChanged(boolean valid) {
				loginButton.setEnabled(valid);
			}
		});
	}
}
