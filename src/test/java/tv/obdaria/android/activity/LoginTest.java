/*
 * Tests logging in with an account that exists only on the server. @Before registers the user
 * through the API without a token, opens the connect screen, clicks its log-in link and builds
 * LoginActivity from the intent started for a result. The first test logs in by email and follows
 * the result back into the connect screen, which moves on to the welcome screen. The second uses a
 * wrong password and checks that the screen stays usable and the user stays signed out.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.clip.Services;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Log in with username (or email) and password, from the connect screen's "log in" link. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private ConnectActivity connect;
    private LoginActivity screen;

    @Before
    public void openLogin() throws Exception {
        // The user signed up on another device: the server knows them, this device has no account.
        TestSupport.apiAs(null, "POST", "/api/v3/register/", "{\"name\":\"Lou\",\"username\":\"lou\","
                + "\"email\":\"lou@example.com\",\"password\":\"" + TestSupport.PASSWORD + "\"}");

        connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TextView links = connect.findViewById(R.id.text_login);
        Spanned text = (Spanned) links.getText();
        // The log-in link is a ClickableSpan inside the text, so the first span is clicked
        // directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(links);
        // peek leaves the request queued; the first test takes it later with
        // getNextStartedActivityForResult to send the result back.
        Intent next = shadowOf(connect).peekNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    private void logIn(String username, String password) {
        ((EditText) screen.findViewById(R.id.edit_username)).setText(username);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        // The button is expected to be enabled once both fields have text.
        assertTrue(screen.findViewById(R.id.text_login).isEnabled());
        screen.findViewById(R.id.text_login).performClick();
    }

    @Test
    public void loginStoresTheTokenAndFetchesTheProfile() {
        logIn("lou@example.com", TestSupport.PASSWORD);
        TestSupport.waitFor(screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = accounts.getAccountsByType(screen.getString(R.string.account_type))[0];
        // The account is named from the fetched profile, not from what was typed.
        assertEquals("lou", account.name);
        // The token handed back in the result is the one stored on the account under the write
        // token type.
        assertEquals(result.getStringExtra(AccountManager.KEY_AUTHTOKEN), accounts.peekAuthToken(account, "write"));
        assertTrue(Services.getUserSettings().getAccountInfo().userId > 0);

        // receiveResult needs the original request intent; it then delivers RESULT_OK with the
        // login result to the connect screen.
        shadowOf(connect).receiveResult(shadowOf(connect).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndLetsTheUserRetry() {
        logIn("lou", "wrong-password");
        TestSupport.waitFor(() -> screen.findViewById(R.id.text_error).getVisibility() == View.VISIBLE);

        // After a failed attempt the button is enabled again for a retry.
        assertTrue(screen.findViewById(R.id.text_login).isEnabled());
        assertFalse(screen.isFinishing());
        assertFalse(Services.getUserSettings().isLoggedIn());
    }
}
