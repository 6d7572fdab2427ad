package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import app.clip.Services;

import com.facebook.StandInAccount;
import com.facebook.login.LoginManager;

import java.time.Duration;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/**
 * Sign in with Twitter (request token, OauthActivity's redirect, access token, verify
 * credentials, social connect) and with Facebook (the SDK stand-in), on the connect screen and, for
 * a new user, on the sign-up screen (social create).
 */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {
    /**
     * The server from this rule answers every API call made by the activities and by
     * TestSupport.api in this class.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * The Facebook test replaces this with a second screen after removing the account, and the
     * helpers always read the current one.
     */
    private ConnectActivity connect;

    @Before
    public void openConnect() {
        LoginManager.getInstance().logOut();
        StandInAccount.set(null);
        connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
    }

    /** A new user lands on the sign-up screen, prefilled from the provider; they add what is missing. */
    private void finishSocialSignUp(String username, String email) {
        // This is the intent the connect screen started for a result, and building
        // CreateAccountActivity from it passes on what the provider supplied.
        Intent signUp = TestSupport.startedForResult(connect);
        assertEquals(CreateAccountActivity.class.getName(), signUp.getComponent().getClassName());
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class, signUp).setup().get();
        EditText usernameField = screen.findViewById(R.id.edit_username);
        EditText emailField = screen.findViewById(R.id.edit_email);
        // The provider always fills the name, so a non-empty name field marks the form as ready;
        // the username and email are set only after that.
        TestSupport.waitFor(() -> ((EditText) screen.findViewById(R.id.edit_name)).length() > 0);
        // A null argument leaves that field as the provider filled it: the Twitter test passes
        // null for the username and the Facebook test null for the email.
        if (username != null) {
            usernameField.setText(username);
        }
        if (email != null) {
            emailField.setText(email);
        }
        // Moves the main looper's virtual clock on by 300 ms so delayed work posted by the text
        // changes runs before the test waits for the register button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TestSupport.waitFor(() -> screen.findViewById(R.id.text_register).isEnabled());
        screen.findViewById(R.id.text_register).performClick();
        TestSupport.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The two activities are built separately, so the sign-up result has to be handed to the
        // connect screen here; the connect screen finishes signing in from it.
        shadowOf(connect).receiveResult(signUp, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    /**
     * Used as a wait condition: it is true once the small avatar URL on the current profile points
     * under the media avatars path, and any request or JSON exception becomes an unchecked
     * AssertionError.
     */
    private static boolean avatarUploaded() {
        try {
            return TestSupport.api("GET", "/api/v3/profiles/current/", null).getJSONObject("avatar")
                    .getString("small").contains("/media/avatars/");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only the first account of the app's type is read, so these tests expect at most one such
     * account on the device.
     */
    private void assertSignedInAs(String name) {
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertTrue(connect.isFinishing());
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = accounts.getAccountsByType(connect.getString(R.string.account_type))[0];
        assertEquals(name, account.name);
        assertTrue(accounts.peekAuthToken(account, "write") != null);
    }

    @Test
    public void newTwitterUserSignsInThroughTheProviderAndSignsUp() throws Exception {
        connect.findViewById(R.id.text_twitter).performClick();
        // A null token approves with the request token the flow itself issued; the cancel test
        // passes a different one.
        TestSupport.approveOauth(connect, TestSupport.startedForResult(connect), null);
        // The name and username come from verify_credentials; Twitter gives no email.
        finishSocialSignUp(null, "tweeter@example.com");
        assertSignedInAs("twitter_user");
    }

    @Test
    public void facebookUserSignsUpOnceThenSignsStraightIn() {
        StandInAccount.set(new StandInAccount("4242", "Fay Book", "fay@example.com",
                "http://127.0.0.1:18080/media/fb/4242.png", Set.of("email", "user_friends")));
        connect.findViewById(R.id.text_facebook).performClick();
        // Name and email come from the Graph "me" request; the email stays locked.
        finishSocialSignUp("fay", null);
        assertSignedInAs("fay");
        // The Facebook profile picture becomes the avatar.
        TestSupport.waitFor(SocialSignInTest::avatarUploaded);

        // Removed from this device, the same Facebook user is known to the server by their token.
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account is dropped directly, without the app's sign-out; idling the looper lets the
        // app react, after which the settings report that no one is logged in.
        accounts.removeAccountExplicitly(accounts.getAccountsByType(connect.getString(R.string.account_type))[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Services.getUserSettings().isLoggedIn());
        // On a fresh screen the Facebook tap finishes it with no sign-up screen, because the
        // server already knows this user.
        connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.findViewById(R.id.text_facebook).performClick();
        TestSupport.waitFor(connect::isFinishing);
        assertSignedInAs("fay");
    }

    @Test
    public void cancelledOrForeignSignInsLeaveTheChoicesOpen() throws Exception {
        // No Facebook account on the device: the login cancels.
        connect.findViewById(R.id.text_facebook).performClick();
        // The button comes back on once the cancelled login has been handled.
        TestSupport.waitFor(() -> connect.findViewById(R.id.text_facebook).isEnabled());

        // The user backs out of Twitter's page.
        connect.findViewById(R.id.text_twitter).performClick();
        Intent oauthIntent = TestSupport.startedForResult(connect);
        // The button stays off while a Twitter sign-in is in progress, so a second tap cannot
        // start another flow.
        assertFalse(connect.findViewById(R.id.text_twitter).isEnabled());
        shadowOf(connect).receiveResult(oauthIntent, Activity.RESULT_CANCELED, null);
        assertTrue(connect.findViewById(R.id.text_twitter).isEnabled());

        // A redirect for another request token is not exchanged.
        connect.findViewById(R.id.text_twitter).performClick();
        // The redirect carries a token other than the one requested, so the screen exchanges
        // nothing, shows the failure toast and turns the button back on.
        TestSupport.approveOauth(connect, TestSupport.startedForResult(connect), "another-token");
        assertEquals(connect.getString(R.string.toast_twitter_login_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(connect.findViewById(R.id.text_twitter).isEnabled());

        // None of the three attempts left anyone signed in.
        assertFalse(Services.getUserSettings().isLoggedIn());
    }
}
