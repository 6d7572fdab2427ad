/*
 * Registration screen that may report back to AccountManager. CreateAccountFragment handles the
 * form and calls back through AccountListener to toggle the register button, request social
 * verification, or report success or failure. The register button disables itself on click and is
 * re-enabled only by the fragment's callbacks. On finish, the authenticator response gets the
 * result extras or a cancel error, but only when the intent asked for a response.
 */
package tv.obdaria.android.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import app.api.AppUtils;
import app.clip.Intents;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.CreateAccountFragment;

public final class CreateAccountActivity extends SocialLoginActivity {

    private static final String logTag = AppUtils.buildLogTag(CreateAccountActivity.class);

    /**
     * Read from EXTRA_RESPOND with a default of true. When it is false, finish never answers the
     * authenticator response.
     */
    private boolean returnResult = false;
    private AccountAuthenticatorResponse authenticatorResponse;
    private Bundle resultData;
    /**
     * Taken from the intent on first creation, then saved and restored across recreation. A value
     * of 0 means no provider was given, and the fragment is not told.
     */
    private int provider = 0;
    private CreateAccountFragment fragment;
    private TextView registerButton;

    private void onCancelClicked(final View v) {
        finish();
    }

    private void onRegisterClicked(final View v) {
        // Disabled at once so a second tap cannot submit again. onRegistrationFailed or
        // onSubmitEnabledChanged turn it back on.
        registerButton.setEnabled(false);
        fragment.submitRegistration();
    }

    @Override
    public void finish() {
        if (returnResult && authenticatorResponse != null) {
            // Send the result bundle back if set, otherwise send an error.
            if (resultData != null) {
                authenticatorResponse.onResult(resultData);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
                        "canceled");
            }
            authenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account);

        registerButton = findViewById(R.id.text_register);

        fragment = (CreateAccountFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_create_account);

        fragment.setListener(new CreateAccountFragment.AccountListener() {

            private void onSocialVerifyResult(final int provider, final int state) {
                // A failed verification closes this screen. finish then sends a cancel error if a
                // response is pending, because resultData is still null.
                if (state == 0) {
                    Log.i(logTag, "Social login verified");
                    final Pair<String, String> credentials = getAuthPair(provider);
                    fragment.onCredentialsReceived(credentials);
                } else {
                    Log.i(logTag, "Verify social login failed " + state);
                    finish();
                }
            }

            @Override
            public void onProviderRetry(final int provider, final boolean signup) {
                Log.i(logTag, "Verify social login");
                loginForSignup(provider, state -> onSocialVerifyResult(provider, state), signup);
            }

            @Override
            public void onSubmitEnabledChanged(final boolean enabled) {
                registerButton.setEnabled(enabled);
            }

            @Override
            public void onAccountCreated(final Intent result) {
                // Stored before finish so the authenticator response receives these extras.
                resultData = result.getExtras();
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onRegistrationFailed() {
                registerButton.setEnabled(true);
            }
        });

        ((TextView) findViewById(R.id.text_cancel)).setOnClickListener(this::onCancelClicked);

        registerButton.setOnClickListener(this::onRegisterClicked);

        final Intent intent = getIntent();

        returnResult = intent.getBooleanExtra(Intents.EXTRA_RESPOND, true);

        authenticatorResponse =
                intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            authenticatorResponse.onRequestContinued();
        } else {
            Log.w(logTag, "No authenticator response");
        }

        if (savedInstanceState == null) {
            // On recreation the provider is only read back from the saved state; it is not passed
            // to the fragment again.
            provider = intent.getIntExtra(Intents.EXTRA_PROVIDER, 0);
            if (provider != 0) {
                fragment.setProvider(provider);
            }
        } else {
            provider = savedInstanceState.getInt("provider");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("provider", provider);
    }
}
