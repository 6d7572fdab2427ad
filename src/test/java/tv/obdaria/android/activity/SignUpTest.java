/*
 * Tests CreateAccountActivity, opened from the second clickable span in ConnectActivity's login
 * text. Each test fills the form field by field and then advances the main looper by 300 ms so the
 * delayed username check runs. They check that a successful sign-up adds an account with a write
 * token, returns OK, and sends ConnectActivity on to WelcomeActivity. They also check that a taken
 * username or email shows its message, and that a bad email or a short password is refused before
 * anything is created.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.clip.Services;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Sign up with name, username, email and password, from the connect screen's "sign up" link. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private ConnectActivity connect;
    private CreateAccountActivity screen;

    @Before
    public void openSignUp() {
        connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        TextView links = connect.findViewById(R.id.text_login);
        Spanned text = (Spanned) links.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // The second span is the sign-up link. The assertion below checks that it really starts
        // CreateAccountActivity.
        spans[1].onClick(links);
        // peek leaves the request in the queue, so the first test can still take it later and pass
        // the result back to the connect screen.
        Intent next = shadowOf(connect).peekNextStartedActivityForResult().intent;
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(CreateAccountActivity.class, next).setup().get();
    }

    private void type(int id, String text) {
        EditText field = screen.findViewById(id);
        // Focus moves to each field before its text is set, as it would when a user types into
        // that field.
        field.requestFocus();
        field.setText(text);
    }

    /** Types the form; the username check runs once typing has paused for the search delay. */
    private void fill(String username, String email, String password) {
        type(R.id.edit_name, "Sam Sign");
        type(R.id.edit_username, username);
        type(R.id.edit_email, email);
        type(R.id.edit_password, password);
        // Advances the main looper's clock by 300 ms so the delayed username check is posted and
        // run before the test checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void signUpAddsTheAccountWithItsTokenAndMovesOn() {
        fill("newbie", "newbie@example.com", TestSupport.PASSWORD);
        TestSupport.waitFor(() -> view(R.id.text_register).isEnabled());
        view(R.id.text_register).performClick();
        TestSupport.waitFor(screen::isFinishing);

        // The connect screen's request is taken now, so its intent can be used when the sign-up
        // result is passed back.
        ShadowActivity.IntentForResult request = shadowOf(connect).getNextStartedActivityForResult();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = accounts.getAccountsByType(screen.getString(R.string.account_type))[0];
        assertEquals("newbie", account.name);
        // The account must come with a token for the write scope, not just a name.
        assertNotNull(accounts.peekAuthToken(account, "write"));
        assertTrue(Services.getUserSettings().getAccountInfo().userId > 0);

        // Passing OK and the result intent back sends the connect screen on to WelcomeActivity and
        // finishes it.
        shadowOf(connect).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
        assertTrue(connect.isFinishing());
    }

    @Test
    public void takenUsernameAndTakenEmailShowTheirMessages() {
        TestSupport.signUp("taken");

        // The name differs from the registered one only in case and is still reported as taken,
        // which keeps the register button disabled.
        fill("Taken", "other@example.com", TestSupport.PASSWORD);
        TestSupport.waitFor(() -> view(R.id.text_username_error).getVisibility() == View.VISIBLE);
        assertFalse(view(R.id.text_register).isEnabled());

        // A bad e-mail's message first, so the taken one must bring its own text.
        fill("other", "not-an-email", TestSupport.PASSWORD);
        TestSupport.waitFor(() -> view(R.id.text_email_error).getVisibility() == View.VISIBLE);
        fill("other", "taken@example.com", TestSupport.PASSWORD);
        TestSupport.waitFor(() -> view(R.id.text_register).isEnabled());
        // A free username hides the username error again.
        assertEquals(View.GONE, view(R.id.text_username_error).getVisibility());
        view(R.id.text_register).performClick();
        // The taken email is detected only after the click, from the server's reply, not while the
        // user types.
        TestSupport.waitFor(() -> view(R.id.text_email_error).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.alert_email_unavailable),
                ((TextView) view(R.id.text_email_error)).getText().toString());
        assertTrue(view(R.id.text_register).isEnabled());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void invalidEmailAndShortPasswordAreRefusedBeforeAnyRequest() {
        // A 3-character password is accepted while typing. Only the invalid email blocks the
        // register button at this stage.
        fill("shorty", "not-an-email", "abc");
        TestSupport.waitFor(() -> view(R.id.text_email_error).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.alert_email_invalid),
                ((TextView) view(R.id.text_email_error)).getText().toString());
        assertFalse(view(R.id.text_register).isEnabled());

        type(R.id.edit_email, "shorty@example.com");
        TestSupport.waitFor(() -> view(R.id.text_register).isEnabled());
        view(R.id.text_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The length rule is checked on the click, against a minimum of 6, so "abc" is refused
        // without any request.
        assertEquals(screen.getString(R.string.alert_password_length, 6),
                ((TextView) view(R.id.text_password_error)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.text_password_error).getVisibility());
        // No user is signed in, which shows that no account was created.
        assertFalse(Services.getUserSettings().isLoggedIn());
    }
}
