/*
 * Keeps the app's single account of the configured type in Android's AccountManager, and runs the
 * login, profile-creation, social-login, password-change and token-refresh calls against the API.
 * Most requests go on a private Volley queue, and the password-change and device-delete requests
 * go through Services.getSessionStore(). Their listeners store the account, password, user data
 * and tokens through addOrUpdateAccount and saveTokens, then report to the pending callback of
 * that kind and clear it. accountInfo mirrors the stored account in memory: the constructor and
 * each account write set it, and AccountsListener clears it and broadcasts ACTION_LOGIN_RESET when
 * the account disappears. The token methods are synchronized and block the calling thread.
 */
package accountauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.clip.Intents;
import app.clip.Services;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;

import app.net.ApiSecrets;

import errors.ApiErrors;

import host.BaseActivity;

import model.AuthToken;
import model.Profile;
import model.Session;

import result.ResponseParsers;

import api.request.ChangePasswordRequest;
import api.request.CreateLoginRequest;
import api.request.DeleteDeviceRequest;
import api.request.ProfileCreateRequest;
import api.request.RefreshTokenRequest;
import api.request.SocialCreateRequest;
import api.request.SocialLoginRequest;

import app.api.AppUtils;
import app.api.PrefsStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.fragment.ScheduleListFragment;
import tv.obdaria.android.google.LocationController;

/**
 * Encapsulates the authenticator resources and services used.
 *
 * This maintains an internal account representation, which is updated when account update
 * events are received.
 */
public final class AuthAccountManager {
    /**
     * Immutable snapshot of the stored account. It is always replaced whole and never changed in
     * place, so a reader of the volatile accountInfo field sees userId, name and initialized from
     * the same write.
     */
    public static class AccountInfo {
        public final int userId;
        public final String accountName;
        public final boolean initialized;

        public AccountInfo(int userId, String accountName, boolean initialized) {
            this.userId = userId;
            this.accountName = accountName;
            this.initialized = initialized;
        }
    }

    /**
     * Ignores the intent's contents. Once registered through registerActionReceiver it listens
     * only for ACTION_LOGIN_RESET, so onAction runs once for each logout broadcast.
     */
    public abstract static class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAction();
        }

        public abstract void onAction();
    }

    /** Used for updating the internal account info when accounts update, intentional or otherwise. */
    private class AccountsListener implements OnAccountsUpdateListener {
        /**
         * Starts the activity from the application context, which is not an Activity, so
         * FLAG_ACTIVITY_NEW_TASK is needed for the start to be allowed.
         */
        private static void launchLoginScreen() {
            Intent loginIntent = Intents.connectIntent();
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            RkApplication.getInstance().startActivity(loginIntent);
        }

        @Override
        public void onAccountsUpdated(Account[] accounts) {
            // Checks the in-memory accountInfo rather than stored accounts. Only a change from
            // having an account to having none acts. A new account appearing does nothing here,
            // because addOrUpdateAccount sets accountInfo itself.
            boolean hadAccount = accountInfo != null;
            Account newAccount = null;
            for (Account acct : accounts) {
                if (acct.type.equals(accountType)) {
                    newAccount = acct;
                    break;
                }
            }
            // renameAccount adds the new account before removing the old one. When the removal
            // arrives here, the new account still matches accountType, so newAccount is not null
            // and no logout happens.
            if (newAccount == null && hadAccount) {
                // The account was removed: reset the session state
                accountInfo = null;
                sendLogoutBroadcast();
                ScheduleListFragment.setSelectedSchedule(null,false);

                LocationController locationController = Services.getLocationController();
                locationController.cancelNotifications();
                locationController.clearMessages();

                PrefsStore.remove("gcm_device_id");
                PrefsStore.remove("gcm_reg_id");

                // The login screen is shown only while the app is in the foreground. Posting to
                // the main looper makes the activity start run on the main thread after this
                // callback returns.
                if (RkApplication.isInForeground()) {
                    (new Handler(Looper.getMainLooper())).post(() -> launchLoginScreen());
                }
            }
        }
    }

    /**
     * Only one login callback is pending at a time, held in loginCallback. The success and error
     * handlers clear it after their first report, so each callback gets at most one result. detach
     * asks Services.getUserSettings() to clear the pending callback, so a caller being torn down
     * gets no later report.
     */
    public static abstract class LoginCallback {
        public abstract void onSuccess(Intent intent);
        public abstract void onError(int errorCode);
        public final void detach() {
            Services.getUserSettings().clearLoginCallback();
        }
    }

    /**
     * Same pattern as LoginCallback, used by createProfile, createSocialProfile and socialConnect.
     * All of them report through the shared profileCallback field.
     */
    public static abstract class ProfileCallback {
        public abstract void onSuccess(Intent intent);
        public abstract void onError(int errorCode);
        public final void detach() {
            Services.getUserSettings().clearProfileCallback();
        }
    }

    /**
     * Used by changePassword. Unlike the other two callbacks, the handlers do not clear it after
     * reporting.
     */
    public static abstract class PasswordCallback {
        public abstract void onSuccess();
        public abstract void onError(int errorCode);
        public final void detach() {
            Services.getUserSettings().clearPasswordCallback();
        }
    }

    private static final String TAG = AppUtils.buildLogTag(AuthAccountManager.class);

    private final AccountManager accountManager;
    private final RequestQueue requestQueue;
    private final String accountType;
    private final String authTokenType;
    /**
     * Written from response handlers and read from any thread by getAccountInfo, isLoggedIn and
     * getAccountId, hence volatile. Null means no account is known.
     */
    private volatile AccountInfo accountInfo;
    /**
     * Each public starter overwrites its field. If a second login starts before the first one
     * answers, the first answer is reported to the second caller's callback.
     */
    LoginCallback loginCallback;
    ProfileCallback profileCallback;
    PasswordCallback passwordCallback;

    public AuthAccountManager() {
        Context ctx = RkApplication.getInstance();
        accountManager = AccountManager.get(ctx);
        accountType = ctx.getString(R.string.account_type);
        // The same token type is used as the key for every setAuthToken and peekAuthToken call,
        // and is sent with login requests.
        authTokenType = "write";

        BaseHttpStack svcTransport = new HurlStack();
        BasicNetwork svcNetwork = new BasicNetwork(svcTransport);
        // No response cache and one network thread, so requests on this queue run one at a time in
        // the order they were added. Responses are delivered on the main looper, Volley's default
        // for this constructor.
        requestQueue = new RequestQueue(new NoCache(), svcNetwork, 1);
        requestQueue.start();

        // With a null handler the listener runs on the main thread. updateImmediately is false, so
        // registering does not call it with the current accounts; the stored account is read just
        // below instead.
        accountManager.addOnAccountsUpdatedListener(new AccountsListener(), null, false);

        // Populate the account info from the stored account, if any.
        Account accountA = findAccount();
        if (accountA != null) {
            // addOrUpdateAccount and renameAccount write id and initialized together.
            // Boolean.parseBoolean gives false for a missing or unrecognised value.
            int userId = Integer.parseInt(accountManager.getUserData(accountA, "id"));
            boolean initialized = Boolean.parseBoolean(accountManager.getUserData(accountA, "initialized"));
            accountInfo = new AccountInfo(userId, accountA.name, initialized);
        }
    }

    /**
     * Runs when login succeeded but no account is stored yet. The bearer token from that login
     * authenticates the call, and the account is named after the profile's username, not the typed
     * one. Any failure goes to onTokenFetchError, so nothing is stored.
     */
    private void fetchProfile(final String username, final String password, final AuthToken authToken) {
        Request<Profile> request = new Request<Profile>(Request.Method.GET, ApiSecrets.buildUrl("/api/v3/profiles/current/"), this::onTokenFetchError) {
            @Override
            protected Response<Profile> parseNetworkResponse(NetworkResponse response) {
                return ResponseParsers.parseProfile(response);
            }

            @Override
            public final Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", "Bearer " + authToken.accessToken);
                return headers;
            }

            @Override
            protected void deliverResponse(Profile profile) {
                Log.i(TAG, "Profile fetch successful");
                // The account has to exist before saveTokens can attach tokens to it, so this
                // write comes first.
                Account account = addOrUpdateAccount(profile.username, password, profile.id, profile.welcomeFlowCompleted);
                saveTokens(account, authToken);
                if (loginCallback != null) {
                    Intent intent = new Intent();
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, profile.username);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken.accessToken);
                    loginCallback.onSuccess(intent);
                    loginCallback = null;
                }
            }
        };
        requestQueue.add(request);
    }

    /**
     * Returns the first account of this type. addOrUpdateAccount removes every other-named account
     * of the type, so after any write through it at most one remains.
     */
    private Account findAccount() {
        Account[] accounts = accountManager.getAccountsByType(accountType);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Stores the new password in AccountManager so it matches the server. passwordCallback stays
     * set afterwards; only clearPasswordCallback or the next changePassword replaces it.
     */
    private void onPasswordChanged(String newPassword, Void ignored) {
        Log.i(TAG, "Password changed");
        Account account = findAccount();
        if (account != null) {
            accountManager.setPassword(account, newPassword);
        }
        if (passwordCallback != null) {
            passwordCallback.onSuccess();
        }
    }

    /**
     * Expects a body of the form {"detail":{"detail":"text"}}. The inner text may itself be JSON
     * holding field arrays. Example: an inner text of {"new_password":["Passwords must be at least
     * 6 chars"]} sets newPasswordString and gives 8. An inner text of "New password should not
     * equal old one" fails the inner parse silently, leaves both field strings empty and gives 10.
     */
    private void onPasswordChangeError(VolleyError error) {
        Log.e(TAG, "Error changing password", error);
        if (passwordCallback != null) {
            // Stays 1 when there is no response body, when the outer JSON cannot be read, or when
            // no message matches.
            int errorCode = 1;
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                String body = new String(response.data);
                try {
                    JSONObject jsonError = new JSONObject(body);
                    jsonError = jsonError.getJSONObject("detail");
                    String jsonDetail = jsonError.getString("detail");
                    String oldPasswordString = "";
                    String newPasswordString = "";
                    try {
                        JSONObject fieldErrors = new JSONObject(jsonDetail);
                        if (fieldErrors.has("old_password")) {
                            oldPasswordString = fieldErrors.getJSONArray("old_password").get(0).toString();
                        }
                        if (fieldErrors.has("new_password")) {
                            newPasswordString = fieldErrors.getJSONArray("new_password").get(0).toString();
                        }
                    } catch (JSONException e) {
                    }
                    // The checks run in order: the account-type message, then the old-password
                    // length, then the new-password length, then the equal-passwords message. The
                    // first match wins.
                    if (jsonDetail.equals("Account does not use password to authenticate")) {
                        errorCode = 9;
                    } else if (oldPasswordString.equals("Passwords must be at least 6 chars")) {
                        errorCode = 7;
                    } else if (newPasswordString.equals("Passwords must be at least 6 chars")) {
                        errorCode = 8;
                    } else if (jsonDetail.equals("New password should not equal old one")) {
                        errorCode = 10;
                    }
                } catch (JSONException ignored) {
                    Log.e(TAG, "JSON parsing exception");
                }
            }
            passwordCallback.onError(errorCode);
        }
    }

    private void onSocialConnected(Session session) {
        // A response that arrives but lacks the credential or the profile counts as a failure and
        // reports 5. The account is stored with a null password because social logins have none.
        if (session.credential != null && session.profile != null) {
            Log.i(TAG, "Connected to social profile");
            Profile profile = session.profile;
            Account account = addOrUpdateAccount(profile.username, null, profile.id, profile.welcomeFlowCompleted);
            saveTokens(account, session.credential);
            if (profileCallback != null) {
                Intent intent = new Intent();
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                profileCallback.onSuccess(intent);
                profileCallback = null;
            }
        } else {
            Log.i(TAG, "Failed to connect via social");
            if (profileCallback != null) {
                profileCallback.onError(5);
                profileCallback = null;
            }
        }
    }

    private void onSocialConnectError(VolleyError error) {
        Log.e(TAG, "Error connecting to social", error);
        if (profileCallback != null) {
            int errorCode = 1;
            // Maps API code 7 to 11, 6 to 12, 2 to 6, and everything else to 1. Codes 7 and 6 map
            // the same way as in onLoginError.
            int apiError = ApiErrors.errorCode(error);
            if (apiError == 7) {
                errorCode = 11;
            } else if (apiError == 6) {
                errorCode = 12;
            } else if (apiError == 2) {
                errorCode = 6;
            }
            profileCallback.onError(errorCode);
            profileCallback = null;
        }
    }

    /**
     * Creating the profile does not log in. It is followed by a login with the password given
     * here, which createProfile passes as encryptedPassword, so that value is what the account
     * stores.
     */
    private void onProfileCreated(String password, Profile profile) {
        Log.i(TAG, "Created profile");
        createProfileAndLogin(profile, password);
    }

    private void onProfileCreateError(VolleyError error) {
        Log.e(TAG, "Error creating profile", error);
        // Maps API code 5 to 3, 4 to 2, and everything else to 1. It is only reported if a profile
        // callback is still pending.
        int errorCode = 1;
        int apiError = ApiErrors.errorCode(error);
        if (apiError == 5) {
            errorCode = 3;
        } else if (apiError == 4) {
            errorCode = 2;
        }
        if (profileCallback != null) {
            profileCallback.onError(errorCode);
            profileCallback = null;
        }
    }

    /**
     * Stores the social account with no password, saves the session credential as its tokens, and
     * reports the account name through profileCallback.
     */
    private void onSocialProfileCreated(Session session) {
        Log.i(TAG, "Created social profile");
        Profile profile = session.profile;
        Account account = addOrUpdateAccount(profile.username, null, profile.id, profile.welcomeFlowCompleted);
        saveTokens(account, session.credential);
        if (profileCallback != null) {
            Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            profileCallback.onSuccess(intent);
            profileCallback = null;
        }
    }

    private void onSocialProfileCreateError(VolleyError error) {
        Log.e(TAG, "Error creating social profile", error);
        int errorCode = 1;
        // Maps API code 2 to 6, 4 to 2, 5 to 3, and everything else to 1.
        int apiError = ApiErrors.errorCode(error);
        if (apiError == 2) {
            errorCode = 6;
        } else if (apiError == 4) {
            errorCode = 2;
        } else if (apiError == 5) {
            errorCode = 3;
        }
        if (profileCallback != null) {
            profileCallback.onError(errorCode);
            profileCallback = null;
        }
    }

    /**
     * The login token was obtained but the profile fetch failed. No account or token was stored,
     * so the user stays logged out and the callback gets 4.
     */
    private void onTokenFetchError(VolleyError error) {
        Log.e(TAG, "Error fetching token, discard login", error);
        if (loginCallback != null) {
            loginCallback.onError(4);
            loginCallback = null;
        }
    }

    /**
     * An existing stored account is reused whatever its name, and only its tokens are replaced.
     * The profile fetch, and its extra round trip, runs only when no account is stored.
     */
    private void onLoginSuccess(String username, String password, AuthToken authToken) {
        Log.i(TAG, "Login successful");
        Account account = findAccount();
        if (account == null) {
            fetchProfile(username, password, authToken);
        } else {
            saveTokens(account, authToken);
            if (loginCallback != null) {
                Intent intent = new Intent();
                intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken.accessToken);
                loginCallback.onSuccess(intent);
                loginCallback = null;
            }
        }
    }

    /**
     * Maps API code 7 to 11, 6 to 12, and everything else to 1.
     */
    private void onLoginError(VolleyError error) {
        Log.e(TAG, "Error logging in", error);
        if (loginCallback != null) {
            int errorCode = 1;
            int apiError = ApiErrors.errorCode(error);
            if (apiError == 7) {
                errorCode = 11;
            } else if (apiError == 6) {
                errorCode = 12;
            }
            loginCallback.onError(errorCode);
            loginCallback = null;
        }
    }

    /**
     * Second step of createProfile, so it reports through profileCallback rather than
     * loginCallback.
     */
    private void onCreateLoginSuccess(Profile profile, String password, AuthToken authToken) {
        Log.i(TAG, "Login successful");
        Account account = addOrUpdateAccount(profile.username, password, profile.id, profile.welcomeFlowCompleted);
        saveTokens(account, authToken);
        if (profileCallback != null) {
            Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            profileCallback.onSuccess(intent);
            profileCallback = null;
        }
    }

    /**
     * A failed login after a successful create still stores the account, without tokens, and
     * reports success. A later getAuthToken then finds no cached token and asks the authenticator
     * for one.
     */
    private void onCreateLoginError(Profile profile, String password, VolleyError error) {
        Log.e(TAG, "Error logging in after create, ignore", error);
        Account account = addOrUpdateAccount(profile.username, password, profile.id, profile.welcomeFlowCompleted);
        if (profileCallback != null) {
            Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            profileCallback.onSuccess(intent);
            profileCallback = null;
        }
    }

    /**
     * Removing the account triggers AccountsListener, which clears accountInfo and broadcasts the
     * logout. The same removal happens in onDeviceDeleteError, so logout completes whether or not
     * the device delete succeeded. shutdownApp ends the process right after the removal is
     * requested.
     */
    private void onDeviceDeleted(Account account, boolean shutdownApp, Void ignored) {
        Log.i(TAG, "Gcm device deleted");
        accountManager.removeAccount(account, null, null);
        if (shutdownApp) {
            System.exit(1);
        }
    }

    private void onDeviceDeleteError(Account account, boolean shutdownApp, VolleyError error) {
        Log.e(TAG, "Error deleting gcm device", error);
        accountManager.removeAccount(account, null, null);
        if (shutdownApp) {
            System.exit(1);
        }
    }

    private void createProfileAndLogin(Profile profile, String password) {
        CreateLoginRequest loginRequest = new CreateLoginRequest(profile.username, password, authTokenType,
                (authToken) -> onCreateLoginSuccess(profile, password, authToken),
                (error) -> onCreateLoginError(profile, password, error));
        requestQueue.add(loginRequest);
    }

    /**
     * The device is identified by Settings.Secure.ANDROID_ID. The account is removed only once
     * this request answers, so it stays logged in until then. With no stored account, nothing is
     * sent or removed.
     */
    private void deleteAccountAndDevice(boolean shutdownApp) {
        Account account = findAccount();
        if (account != null) {
            String uniqueId = Settings.Secure.getString(RkApplication.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            Services.getSessionStore().add(new DeleteDeviceRequest(uniqueId,
                    (v) -> onDeviceDeleted(account, shutdownApp, v),
                    (error) -> onDeviceDeleteError(account, shutdownApp, error), null));
        }
    }

    /**
     * Registers with the local broadcast manager only, so the receiver hears broadcasts from this
     * app's own sendLogoutBroadcast. The caller unregisters it through LocalBroadcastManager.
     */
    public static void registerActionReceiver(Context ctx, ActionReceiver receiver) {
        IntentFilter logoutFilt = new IntentFilter(Intents.ACTION_LOGIN_RESET);
        LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(ctx);
        bcast.registerReceiver(receiver, logoutFilt);
    }

    /**
     * Example: with stored accounts [a, b] and username b, a is removed, b's password and data are
     * updated, and b is returned. With stored [a] and username c, a is removed and c is created. A
     * null password, as in the social flows, is passed through to setPassword and
     * addAccountExplicitly.
     */
    private Account addOrUpdateAccount(String username, String password, int apiUserId, boolean initialized) {
        // Keeps only the account with the given name, removing any other accounts of this type
        boolean accountTaken = false;
        Account acct = null;
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length > 0) {
            Log.w(TAG, "Set account called with existing accounts, newest one wins");
            for (Account existingAcct : accounts) {
                if (existingAcct.name.equals(username)) {
                    Log.w(TAG, "Adding duplicate account, just update data");
                    accountManager.setPassword(existingAcct, password);
                    accountManager.setUserData(existingAcct, "id", Integer.toString(apiUserId));
                    accountManager.setUserData(existingAcct, "initialized", Boolean.toString(initialized));
                    accountTaken = true;
                    acct = existingAcct;
                } else {
                    accountManager.removeAccount(existingAcct, null, null);
                }
            }
        }
        // accountInfo is set before a new account is added, so isLoggedIn is already true while
        // AccountManager is being written.
        accountInfo = new AccountInfo(apiUserId, username, initialized);

        // No stored account had this name, so a new one is created with the password and the same
        // two user-data keys.
        if (!accountTaken) {
            Account account = new Account(username, accountType);
            accountManager.addAccountExplicitly(account, password, null);
            accountManager.setUserData(account, "id", Integer.toString(apiUserId));
            accountManager.setUserData(account, "initialized", Boolean.toString(initialized));
            return account;
        }
        return acct;
    }

    /**
     * Static so other code can announce a logout too. AccountsListener calls it when the stored
     * account disappears.
     */
    public static void sendLogoutBroadcast() {
        Intent i = new Intent(Intents.ACTION_LOGIN_RESET);
        LocalBroadcastManager bcast = LocalBroadcastManager.getInstance(RkApplication.getInstance());
        bcast.sendBroadcast(i);
    }

    /**
     * Replaces any pending profile callback. The result arrives in onSocialProfileCreated or
     * onSocialProfileCreateError.
     */
    public void createSocialProfile(String userId, String userToken, String provider,
                                    String username, String email, int receiveEmails,
                                    ProfileCallback callback) {
        this.profileCallback = callback;
        SocialCreateRequest socialReq = new SocialCreateRequest(userId, userToken, provider, null,
                username, email, receiveEmails,
                (session) -> onSocialProfileCreated(session),
                (error) -> onSocialProfileCreateError(error));
        requestQueue.add(socialReq);
    }

    /**
     * Package-private clearers, reached through the callbacks' detach via
     * Services.getUserSettings().
     */
    void clearProfileCallback() {
        profileCallback = null;
    }
    void clearPasswordCallback() {
        passwordCallback = null;
    }
    void clearLoginCallback() {
        loginCallback = null;
    }

    /**
     * Sync call to get the current info about app account.
     * @return AccountInfo, or null if not logged in
     */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    String getAccountType() {
        return accountType;
    }

    /**
     * Synchronized together with peekAuthToken and verifyToken, so reading a token does not
     * interleave with a refresh writing one. With no account, it asks AccountManager to add one
     * through the authenticator. Without an activity it uses the getAuthToken variant with
     * notifyAuthFailure false, so a needed sign-in comes back as KEY_INTENT. Any KEY_INTENT result
     * is thrown inside AuthFailureError for the caller to launch. Each getResult blocks until the
     * authenticator answers.
     */
    public synchronized String getAuthToken(BaseActivity activity) throws AuthFailureError {
        try {
            Account account = findAccount();
            if (account == null) {
                AccountManagerFuture<Bundle> future = accountManager.addAccount(accountType, authTokenType, null, null, activity, null, null);
                Bundle result = future.getResult();
                if (result.containsKey(AccountManager.KEY_INTENT)) {
                    Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                    throw new AuthFailureError(intent);
                }
                account = new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
            }

            // A cached token is returned as is without checking expiry. The authenticator is asked
            // only when nothing is cached.
            String token = accountManager.peekAuthToken(account, authTokenType);
            if (token == null) {
                AccountManagerFuture<Bundle> future;
                if (activity == null) {
                    future = accountManager.getAuthToken(account, authTokenType, null, false, null, null);
                } else {
                    future = accountManager.getAuthToken(account, authTokenType, null, activity, null, null);
                }
                Bundle result = future.getResult();
                if (result.containsKey(AccountManager.KEY_INTENT)) {
                    Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                    throw new AuthFailureError(intent);
                }
                token = result.getString(AccountManager.KEY_AUTHTOKEN);
            }
            return token;
        } catch (OperationCanceledException e) {
            throw new AuthFailureError("Operation cancelled", e);
        } catch (AuthenticatorException e) {
            throw new AuthFailureError("Authenticator error", e);
        } catch (IOException e) {
            throw new AuthFailureError("I/O error", e);
        }
    }

    /**
     * Get the current access token, or null if not logged in.
     */
    public synchronized String peekAuthToken() {
        // Reads only the cache and never calls the authenticator, so unlike getAuthToken it does
        // not block on one.
        Account account = findAccount();
        return account != null ? accountManager.peekAuthToken(account, authTokenType) : null;
    }

    RequestQueue getRequestQueue() {
        return requestQueue;
    }

    String getAuthTokenType() {
        return authTokenType;
    }

    /**
     * 0 stands for "not logged in", since no account info is held.
     */
    public int getAccountId() {
        return (accountInfo != null) ? accountInfo.userId : 0;
    }

    public boolean isLoggedIn() {
        return accountInfo != null;
    }

    /**
     * Replaces any pending login callback. The result goes to onLoginSuccess or onLoginError.
     */
    public void login(String username, String password, LoginCallback callback) {
        this.loginCallback = callback;
        CreateLoginRequest loginReq = new CreateLoginRequest(username, password, authTokenType,
                (authToken) -> onLoginSuccess(username, password, authToken),
                (error) -> onLoginError(error));
        requestQueue.add(loginReq);
    }

    public void logout() {
        deleteAccountAndDevice(false);
    }

    /**
     * expires_in is stored as received, a duration rather than an absolute time. verifyToken reads
     * refresh_token when it refreshes.
     */
    void saveTokens(Account account, AuthToken token) {
        accountManager.setAuthToken(account, authTokenType, token.accessToken);
        accountManager.setUserData(account, "expires_in",
                Long.toString(token.expiresIn));
        accountManager.setUserData(account, "refresh_token",
                token.refreshToken);
    }

    /**
     * Get a new auth token if the current one matches.  A server error may occur instead.
     *
     * This is synchronous.
     */
    public synchronized String verifyToken(String token) throws VolleyError {
        Log.i(TAG, "Verify token");
        Account account = findAccount();
        if (account == null) {
            Log.w(TAG, "No account for refresh");
            return token;
        }
        String existingToken = accountManager.peekAuthToken(account, authTokenType);
        if (existingToken == null) {
            Log.w(TAG, "No token to refresh");
            return token;
        }
        if (!existingToken.equals(token)) {
            Log.i(TAG, "Token has changed");
            return existingToken;
        }
        String refreshToken = accountManager.getUserData(account, "refresh_token");
        if (refreshToken == null) {
            Log.wtf(TAG, "Have token but no refresh token");
            return token;
        }
        // Synchronously refresh, waiting up to 10 seconds for the response.
        Log.i(TAG, "Refresh token");

        // The future acts as both listener and error listener. get waits at most 10 seconds, and
        // the request shares the single-threaded queue with any other pending requests.
        final RequestFuture<AuthToken> refreshFuture = RequestFuture.newFuture();
        RefreshTokenRequest refreshRequest = new RefreshTokenRequest(refreshToken, refreshFuture, refreshFuture);
        requestQueue.add(refreshRequest);
        try {
            AuthToken authToken = refreshFuture.get(10, TimeUnit.SECONDS);
            Log.i(TAG, "Token refresh successful");
            saveTokens(account, authToken);
            return authToken.accessToken;
        } catch (InterruptedException e) {
            Log.e(TAG, "Token refresh interrupted", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error refreshing token", e);
            Throwable cause = e.getCause();
            if (cause instanceof VolleyError) {
                // Rethrow specific errors, log out on others
                int apiError = ApiErrors.errorCode((VolleyError)cause);
                if (apiError == 7 || apiError == 6) {
                    throw (VolleyError)cause;
                } else if (apiError == 3) {
                    logout();
                }
            }
        } catch (TimeoutException e) {
            Log.w(TAG, "Timeout waiting for API response", e);
        }
        return token;
    }

    /**
     * Sent through Services.getSessionStore() rather than this queue. On success the stored
     * password becomes newPassword.
     */
    public void changePassword(String oldPassword, String newPassword, final PasswordCallback callback) {
        this.passwordCallback = callback;
        ChangePasswordRequest pwReq = new ChangePasswordRequest(oldPassword, newPassword,
                (v) -> onPasswordChanged(newPassword, v),
                (error) -> onPasswordChangeError(error));
        Services.getSessionStore().add(pwReq);
    }

    /**
     * Copies each stored field to a new account under the new name, then removes the old one.
     * Adding first keeps an account of this type present the whole time, so AccountsListener never
     * sees zero accounts and never logs out. userId and initialized carry over into the new
     * accountInfo.
     */
    public void renameAccount(String newName) {
        Account account = findAccount();
        if (account == null) {
            return;
        }
        // Copy the stored data to a new account under the new name, then remove the old one
        String authToken = accountManager.peekAuthToken(account, authTokenType);
        String expIn = accountManager.getUserData(account, "expires_in");
        String refToken = accountManager.getUserData(account, "refresh_token");
        String userId = accountManager.getUserData(account, "id");
        String initKey = accountManager.getUserData(account, "initialized");
        String password = accountManager.getPassword(account);
        Account renamedAccount = new Account(newName,accountType);
        accountManager.addAccountExplicitly(renamedAccount, password, null);
        accountManager.setAuthToken(renamedAccount, authTokenType, authToken);
        accountManager.setUserData(renamedAccount, "id", userId);
        accountManager.setUserData(renamedAccount, "initialized", initKey);
        accountManager.setUserData(renamedAccount, "expires_in", expIn);
        accountManager.setUserData(renamedAccount, "refresh_token", refToken);
        accountInfo = new AccountInfo(accountInfo.userId, newName, accountInfo.initialized);
        accountManager.removeAccount(account, null, null);
    }

    /**
     * Internally update the in-memory and AccountManager versions of the account intialized status.
     * @param isInit true for initialized, false for not
     */
    public void setInitialized(boolean isInit) {
        Account account = findAccount();
        if (account != null) {
            accountManager.setUserData(account, "initialized", Boolean.toString(isInit));
            accountInfo = new AccountInfo(accountInfo.userId, accountInfo.accountName, isInit);
        }
    }

    /**
     * Replaces any pending profile callback. onSocialConnected stores the account only if the
     * session carries both a credential and a profile.
     */
    public void socialConnect(String userId, String userToken, int provider, ProfileCallback callback) {
        this.profileCallback = callback;
        SocialLoginRequest request = new SocialLoginRequest(userId, userToken, provider,
                (session) -> onSocialConnected(session),
                (error) -> onSocialConnectError(error));
        requestQueue.add(request);
    }

    /**
     * Runs in two steps: ProfileCreateRequest gets both passwords, then onProfileCreated logs in
     * with encryptedPassword. Both steps report through the same profileCallback.
     */
    public void createProfile(String username, String email, String password, String encryptedPassword, ProfileCallback callback) {
        this.profileCallback = callback;
        ProfileCreateRequest profile = new ProfileCreateRequest(username, email, password, encryptedPassword,
                (resp) -> onProfileCreated(encryptedPassword, resp),
                (error) -> onProfileCreateError(error));
        requestQueue.add(profile);
    }
}
