/*
 * Login screen that can also answer an AccountManager request, reporting through the authenticator
 * response when it finishes. If the user is not logged in, ConnectFragment runs the login. It asks
 * this activity to verify a social provider, then calls back with an auth result that decides
 * where to go next. If the user is already logged in, the activity finishes at once, first
 * starting the main or welcome screen when it is the task root. Server status is checked on start.
 */
package tv.obdaria.android.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import app.api.AppUtils;
import app.api.ServerStatusPresenter;
import app.clip.Intents;
import app.clip.Services;

import tv.obdaria.android.R;
import tv.obdaria.android.fragment.ConnectFragment;

public final class ConnectActivity extends SocialLoginActivity {

    private static final String logTag = AppUtils.buildLogTag(ConnectActivity.class);

    /**
     * Non-null only when the launching intent carried an authenticator response. finish answers it
     * once and then clears it.
     */
    private AccountAuthenticatorResponse authenticatorResponse;
    /**
     * Extras of the auth result. finish sends them as the success result, or sends a cancel error
     * while this is still null.
     */
    private Bundle resultData;
    private ServerStatusPresenter serverStatus;
    private ConnectFragment fragment;

    @Override
    public void finish() {
        if (authenticatorResponse != null) {
            if (resultData != null) {
                authenticatorResponse.onResult(resultData);
            } else {
                authenticatorResponse.onError(
                        AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so a later finish call does not answer the same response a second time.
            authenticatorResponse = null;
        }
        super.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            // Tells AccountManager the request is still in progress while the user interacts.
            authenticatorResponse.onRequestContinued();
        } else {
            Log.i(logTag, "No authenticator response");
        }

        if (!Services.getUserSettings().isLoggedIn()) {
            setContentView(R.layout.activity_connect);

            fragment = (ConnectFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_connect);
            fragment.setLoginArguments(getIntent().getExtras());
            fragment.setConnectListener(new ConnectFragment.ConnectListener() {
                private void onSocialVerifyResult(final int provider, final int state) {
                    // A state of 0 hands the provider's credential pair to the fragment to connect
                    // the account. Any other state re-enables the buttons so the user can try
                    // again.
                    if (state == 0) {
                        Log.i(logTag, "Social login verified");
                        final Pair<String, String> credentials = getAuthPair(provider);
                        fragment.connectAccount(provider, credentials);
                    } else {
                        Log.e(logTag, "Verify social login failed " + state);
                        fragment.setButtonsEnabled(true);
                    }
                }

                @Override
                public void onLoginRequested(final int provider, final boolean signup) {
                    Log.i(logTag, "Verify social login");
                    loginForSignup(provider, state -> onSocialVerifyResult(provider, state),
                            signup);
                }

                @Override
                public void onAuthResult(final Intent data) {
                    // Navigation happens only for a plain launch. When answering AccountManager,
                    // the result goes back through finish and no screen is started.
                    if (authenticatorResponse == null) {
                        final Uri toGo = getIntent().getData();
                        Intent mainIntent;
                        // Example: an initialized account launched with a data URI whose last path
                        // segment is present opens that clip list by id. With no data URI it opens
                        // the main screen. An account that is not initialized goes to the welcome
                        // screen.
                        if (Services.getUserSettings().getAccountInfo().initialized) {
                            if (toGo != null) {
                                final String toGoLast = toGo.getLastPathSegment();
                                // A data URI with no path segments falls back to the main screen,
                                // started in a new task.
                                if (toGoLast == null) {
                                    mainIntent = Intents.mainIntent(null);
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                } else {
                                    mainIntent = Intents.clipListByIdIntent(toGoLast);
                                }
                            } else {
                                mainIntent = Intents.mainIntent(null);
                            }
                        } else {
                            mainIntent = new Intent(ConnectActivity.this,
                                            WelcomeActivity.class);
                            if (toGo != null) {
                                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                        }
                        startActivity(mainIntent);
                    }
                    // Set before finish so the authenticator response receives these extras
                    // instead of a cancel error.
                    resultData = data.getExtras();
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        } else {
            // Only a task root starts another screen, so finishing does not leave the task empty.
            // Otherwise finishing returns to whatever launched this activity.
            if (isTaskRoot()) {
                if (Services.getUserSettings().getAccountInfo().initialized) {
                    final Intent mainIntent = Intents.mainIntent(null);
                    startActivity(mainIntent);
                } else {
                    final Intent welcomeIntent = new Intent(this,
                            WelcomeActivity.class);
                    startActivity(welcomeIntent);
                }
            }
            setResult(RESULT_CANCELED, null);
            finish();
            // Zero transitions make the immediate finish invisible to the user.
            overridePendingTransition(0, 0);
        }

        // Created on both paths because onStart calls it unconditionally.
        serverStatus = new ServerStatusPresenter(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        serverStatus.checkServerStatus();
    }
}
