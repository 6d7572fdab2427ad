/*
 * Answers the Android AccountManager for the single account type and token type that the
 * AuthAccountManager from Services reports. addAccount hands back the first existing account of
 * that type, or an intent for the connect screen when there is none. getAuthToken logs in with the
 * account's stored password through a request on the AuthAccountManager's queue and blocks until
 * the response arrives or ten seconds pass. On success it saves the returned tokens and returns
 * the access token. When no password is stored or the server answers invalid_grant, it returns a
 * LoginActivity intent instead, while confirmCredentials, editProperties and updateCredentials
 * throw UnsupportedOperationException.
 */
package accountauth;

import app.clip.Intents;
import app.clip.Services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.VolleyError;

import com.android.volley.toolbox.RequestFuture;

import app.api.AppUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import api.request.CreateLoginRequest;

import org.json.JSONException;
import org.json.JSONObject;

import model.AuthToken;

import tv.obdaria.android.R;
import tv.obdaria.android.activity.LoginActivity;

/**
 * This is the account authenticator responsible for the logic which authenticates an account. It does not actually do
 * the work of authentication but delegates it to the api module.
 */
public final class AccountAuthenticator
        extends AbstractAccountAuthenticator
{
    /**
     * Tag shared by every log call in this class.
     */
    private static final String TAG = AppUtils.buildLogTag(AccountAuthenticator.class);

    /**
     * Kept for AccountManager lookups, error-message string resources and building the
     * LoginActivity intent.
     */
    private final Context context;

    public AccountAuthenticator(Context context)
    {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options)
    {
        Bundle result = new Bundle();

        // Any other account type gets an error bundle with code -1 and no account or intent.
        if (accountType.equals(Services.getUserSettings().getAccountType()))
        {
            final AccountManager am = AccountManager.get(context);
            final Account[] accounts = am.getAccountsByType(accountType);

            // The connect intent carries the authenticator response so that screen can report its
            // result back to AccountManager.
            if (accounts.length == 0)
            {
                final Intent intent = Intents.connectIntent();
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

                result.putParcelable(AccountManager.KEY_INTENT, intent);
            }
            else
            {
                // Use the first existing account
                final Account account = accounts[0];

                // No new account is created when one exists; with two accounts of this type, the
                // one at index 0 of the returned array is reported.
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            }
        }
        else
        {
            // account type is invalid
            Log.w(TAG, "Received wrong account type " + accountType);
            // -1 marks a wrong account type here, while getAuthToken uses -2 for a wrong token
            // type.
            result.putInt(AccountManager.KEY_ERROR_CODE, -1);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.alert_invalid_account_type));
        }

        return result;
    }

    @Override
    public Bundle confirmCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            Bundle options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle editProperties(
            AccountAuthenticatorResponse response,
            String accountType)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets an auth token for the account by logging in with its stored password. Falls back to interactive login
     * when there is no stored password or the grant is rejected as invalid.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options)
            throws NetworkErrorException
    {
        Bundle result = new Bundle();
        // This is the app's AuthAccountManager, which supplies the expected token type, the
        // request queue and token storage; it is separate from the platform AccountManager used
        // below.
        AuthAccountManager am = Services.getUserSettings();
        boolean needsInteractiveLogin = false;

        // Check authtokentype
        if (authTokenType.equals(am.getAuthTokenType()))
        {
            // Log in with the stored password
            AccountManager accounts = AccountManager.get(context);
            String password = accounts.getPassword(account);

            if (password != null)
            {
                // The future is passed as both success and error listener, so get() either returns
                // the AuthToken or throws an ExecutionException wrapping the request's error.
                RequestFuture<AuthToken> tokenFuture = RequestFuture.newFuture();
                CreateLoginRequest request = new CreateLoginRequest(account.name, password, authTokenType,
                        tokenFuture, tokenFuture);
                am.getRequestQueue().add(request);

                AuthToken authTokenResult = null;
                Throwable error = null;
                try
                {
                    // Blocks the calling thread for up to 10 seconds waiting for the login
                    // response.
                    authTokenResult = tokenFuture.get(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    error = e;
                    Log.e(TAG, "Token acqusition interrupted", error);
                }
                catch (ExecutionException e)
                {
                    // Unwrapping keeps the request's own error, such as a VolleyError, so the
                    // invalid_grant check below can inspect its response body.
                    error = e.getCause();
                    Log.e(TAG, "Error logging in", error);
                }
                catch (TimeoutException e)
                {
                    error = e;
                    Log.w(TAG, "Timeout waiting for API response");
                }

                if (authTokenResult != null)
                {
                    // Tokens are stored before the result is returned, and the bundle carries only
                    // the access token.
                    am.saveTokens(account, authTokenResult);
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    result.putString(AccountManager.KEY_AUTHTOKEN, authTokenResult.accessToken);
                }
                else if (error != null)
                {
                    if (error instanceof VolleyError)
                    {
                        VolleyError apiError = (VolleyError) error;
                        // Only a JSON body whose error field is invalid_grant switches to
                        // interactive login: a body of {"error":"invalid_grant"} leads to
                        // LoginActivity, while any other error value, a timeout or an interrupt
                        // ends in NetworkErrorException.
                        if (apiError.networkResponse != null && apiError.networkResponse.data != null)
                        {
                            String responseBody = new String(apiError.networkResponse.data);
                            JSONObject errorObj;
                            try
                            {
                                errorObj = new JSONObject(responseBody);
                                if (errorObj.getString("error").equals("invalid_grant"))
                                {
                                    Log.w(TAG, "Invalid grant");
                                    needsInteractiveLogin = true;
                                }
                            }
                            catch (JSONException e)
                            {
                                Log.e(TAG, "JSON error parsing exception", e);
                                // A body that is not JSON, or that has no error field so getString
                                // throws, is reported as a network failure rather than a login
                                // prompt.
                                throw new NetworkErrorException("Error logging in", e);
                            }
                        }
                    }
                    if (!needsInteractiveLogin)
                    {
                        throw new NetworkErrorException(error);
                    }
                }
                else
                {
                    // Reached only if get() returned null without throwing.
                    Log.wtf(TAG, "No token and no error");
                    throw new NetworkErrorException("Error logging in");
                }
            }
            else
            {
                // Without a stored password no request is sent, and the user must sign in.
                needsInteractiveLogin = true;
            }
        }
        else
        {
            // auth token type is invalid
            Log.w(TAG, "Received wrong token type " + authTokenType);
            // With a token type other than the expected one, no login is attempted and the caller
            // gets error code -2.
            result.putInt(AccountManager.KEY_ERROR_CODE, -2);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, context.getString(R.string.alert_invalid_token_type));
        }

        // Set only by a missing password or an invalid_grant answer, so the intent goes into a
        // bundle that holds no token.
        if (needsInteractiveLogin == true)
        {
            // Fall back to interactive login
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public Bundle updateCredentials(
            AccountAuthenticatorResponse response,
            Account account,
            String authTokenType,
            Bundle options)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType)
    {
        // No display label is offered for any token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
    {
        final Bundle result = new Bundle();
        // Reports false whatever features are asked for, so every feature check on these accounts
        // fails.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
