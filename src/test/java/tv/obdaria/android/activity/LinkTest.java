/*
 * Tests how an incoming clip link is routed. follow() resolves a browsable VIEW intent the way the
 * system would, checks that LinkActivity takes it, runs that activity and returns the intent it
 * forwards. The target depends on sign-in state and on the user settings' initialized flag. The
 * last test opens the forgotten-password page in WebActivity and feeds its WebViewClient a mailto:
 * link, with and without a resolvable mail app.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.clip.Intents;
import app.clip.Services;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** A clip link opens through LinkActivity; WebActivity shows a page and hands mailto: on. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * The last path segment, 17, is the clip id the forwarded intent must carry.
     */
    private static final Uri LINK = Uri.parse("http://127.0.0.1:18080/c/17");
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The system hands the link to the activity whose intent filter takes it. */
    private Intent follow(Uri link) {
        // The BROWSABLE category makes the intent look like a link tapped in a browser, which the
        // manifest filter has to accept for the resolve check to pass.
        Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(LinkActivity.class.getName(), target.activityInfo.name);
        LinkActivity activity = Robolectric.buildActivity(LinkActivity.class, view).setup().get();
        // LinkActivity finishes at once after starting the next screen, and the intent it started
        // is the result.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aLinkOpensTheClipItNamesWhenSignedIn() {
        TestSupport.signUp("linker");
        // Marks the welcome flow done; without it, the link goes to the connect screen, as the
        // next test shows.
        Services.getUserSettings().setInitialized(true);

        Intent open = follow(LINK);
        assertEquals(ClipListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("17", open.getStringExtra(Intents.EXTRA_ID));

        // A link with no clip path opens the main screen instead.
        Intent main = follow(Uri.parse("http://127.0.0.1:18080"));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void withoutAFinishedSignInTheLinkGoesToTheConnectScreenAndIsKept() {
        Intent connect = follow(LINK);
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        // The link rides along as the intent's data.
        assertEquals(LINK, connect.getData());

        // Signed in but the welcome flow is not done: the connect screen sends the user there.
        TestSupport.signUp("halfway");
        connect = follow(LINK);
        assertEquals(LINK, connect.getData());
        // The forwarded intent starts a new task.
        assertTrue((connect.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ConnectActivity screen = Robolectric.buildActivity(ConnectActivity.class, connect).setup().get();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webScreenShowsThePageAndHandsMailLinksToAMailApp() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_forgot).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();

        WebActivity screen = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The loaded URL is fetched directly to prove the server answers it with 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        // No mail app: the page stays and says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No mail activity is registered and resolution is strict, so handing the mailto: link on
        // fails.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.com");
        assertEquals(screen.getString(R.string.toast_load_email_client_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // With checks off any intent starts, so the screen hands the mailto: link to a VIEW intent
        // and finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.com");
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());
        assertTrue(screen.isFinishing());
    }
}
