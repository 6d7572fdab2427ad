/*
 * Runs against the server rule, with one account of the app's type that TestSupport.signUp creates
 * before each test; account() reads the first account of that type. callAuthenticator binds
 * AuthenticationService and calls getAuthToken as the system would, and fetchProfile queues a
 * CurrentProfileRequest to trigger the 401 handling. Both helpers wait by polling with
 * TestSupport.waitFor: callAuthenticator until an Answer holds a result or an error, fetchProfile
 * until a profile arrives or the user settings report a logout.
 */
package accountauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import api.request.CurrentProfileRequest;

import app.clip.Services;

import model.Profile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.account.AuthenticationService;
import tv.obdaria.android.activity.ConnectActivity;
import tv.obdaria.android.activity.LoginActivity;
import tv.obdaria.android.activity.WelcomeActivity;

/**
 * The Android account authenticator as the system and other apps use it, the token refresh on
 * a 401, and the account removed outside the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private AccountManager accounts;
    private String type;

    /** The system's side of a call into the authenticator: it answers here. */
    private static final class Answer extends IAccountAuthenticatorResponse.Stub {
        /**
         * Volatile because the calling thread writes these fields while the test thread polls
         * them.
         */
        volatile Bundle result;
        /**
         * Zero means no error yet; any other value ends the wait in callAuthenticator.
         */
        volatile int error;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        /**
         * Ignored, because the wait ends only on a result or an error.
         */
        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            error = code;
        }
    }

    @Before
    public void signUp() {
        accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        type = RuntimeEnvironment.getApplication().getString(R.string.account_type);
        TestSupport.signUp("authy");
    }

    private Account account() {
        return accounts.getAccountsByType(type)[0];
    }

    /** The system binds the authenticator service and calls it off the main thread, as a binder call. */
    private Answer callAuthenticator(String tokenType) {
        // AbstractAccountAuthenticator refuses callers that lack ACCOUNT_MANAGER, the permission
        // the system holds when it calls an authenticator.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.setupService(AuthenticationService.class)
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Answer answer = new Answer();
        Account account = account();
        // A separate thread leaves the test thread free to run waitFor while getAuthToken works.
        new Thread(() -> {
            try {
                authenticator.getAuthToken(answer, account, tokenType, new Bundle());
            } catch (Exception e) {
                // Acts only as a marker that the call threw, so the wait still ends; no test reads
                // this value.
                answer.error = -100;
            }
        }).start();
        TestSupport.waitFor(() -> answer.result != null || answer.error != 0);
        return answer;
    }

    private Profile fetchProfile() {
        Profile[] profile = new Profile[1];
        Services.getSessionStore().add(new CurrentProfileRequest(p -> profile[0] = p, e -> { }, null));
        // On a logout the profile stays null, which is how the revoked-refresh case shows up as a
        // null return.
        TestSupport.waitFor(() -> profile[0] != null || !Services.getUserSettings().isLoggedIn());
        return profile[0];
    }

    @Test
    public void anotherAppGetsTheStoredTokenANewOneOrTheLoginScreen() throws Exception {
        // Sign-up stored a token for "write", so AccountManager hands it back as it is.
        String stored = accounts.peekAuthToken(account(), "write");
        AccountManagerFuture<Bundle> other = accounts.getAuthToken(account(), "write", null, false, null, null);
        // Idling the main looper lets the future complete before getResult is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored, other.getResult().getString(AccountManager.KEY_AUTHTOKEN));

        // With the token invalidated, the authenticator logs in with the stored password.
        accounts.invalidateAuthToken(type, stored);
        // After invalidation there is no stored token, so the authenticator must log in again and
        // produce a new one.
        Answer fresh = callAuthenticator("write");
        String token = fresh.result.getString(AccountManager.KEY_AUTHTOKEN);
        assertNotEquals(stored, token);
        assertEquals(token, accounts.peekAuthToken(account(), "write"));

        // The password was changed elsewhere: the login screen, which answers the caller.
        accounts.setPassword(account(), "changed-elsewhere");
        Intent login = callAuthenticator("write").result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Answer caller = new Answer();
        // Attaching the caller's response lets LoginActivity hand the new token back to the caller
        // once the login succeeds.
        login.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
                new android.accounts.AccountAuthenticatorResponse(caller));
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals("authy", ((EditText) screen.findViewById(R.id.edit_username)).getText().toString());
        ((EditText) screen.findViewById(R.id.edit_password)).setText(TestSupport.PASSWORD);
        screen.findViewById(R.id.text_login).performClick();
        TestSupport.waitFor(() -> caller.result != null);
        // The token delivered to the caller is the same one now stored on the account.
        assertEquals(accounts.peekAuthToken(account(), "write"), caller.result.getString(AccountManager.KEY_AUTHTOKEN));

        // Another token type is refused.
        assertEquals(-2, callAuthenticator("read").result.getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void addAccountWithoutOneOpensTheConnectScreen() throws Exception {
        // With no account left, addAccount returns an intent for ConnectActivity rather than an
        // account.
        accounts.removeAccountExplicitly(account());
        shadowOf(Looper.getMainLooper()).idle();
        AccountAuthenticator authenticator = new AccountAuthenticator(RuntimeEnvironment.getApplication());
        Bundle result = authenticator.addAccount(null, type, "write", null, null);
        Intent connect = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        // An account type other than the app's gets error code -1.
        assertEquals(-1, authenticator.addAccount(null, "other.type", "write", null, null)
                .getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void anExpiredTokenIsRefreshedOnA401AndABadRefreshTokenLogsOut() {
        // Planting a token the server rejects makes the request get a 401; the refresh stores a
        // new token and the profile still arrives.
        accounts.setAuthToken(account(), "write", "expired-token");
        assertNotNull(fetchProfile());
        String refreshed = accounts.peekAuthToken(account(), "write");
        assertNotEquals("expired-token", refreshed);

        accounts.setAuthToken(account(), "write", "expired-token");
        // With the refresh token revoked as well, the refresh fails: fetchProfile returns null,
        // the user is logged out and the account is removed.
        accounts.setUserData(account(), "refresh_token", "revoked");
        assertEquals(null, fetchProfile());
        assertFalse(Services.getUserSettings().isLoggedIn());
        assertEquals(0, accounts.getAccountsByType(type).length);
    }

    @Test
    public void removingTheAccountOutsideTheAppResetsItToTheConnectScreen() {
        // The app is in front.
        WelcomeActivity open = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        boolean[] reset = new boolean[1];
        // Registered on an open activity, which stands for the app being in front.
        AuthAccountManager.registerActionReceiver(open, new AuthAccountManager.ActionReceiver() {
            @Override
            public void onAction() {
                reset[0] = true;
            }
        });
        // The account is removed outside the app, and idling the main looper delivers that
        // removal.
        accounts.removeAccountExplicitly(account());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(reset[0]);
        assertFalse(Services.getUserSettings().isLoggedIn());
        // Besides calling the receiver and logging out, the reset starts ConnectActivity.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
    }
}
