/*
 * Covers connecting Reddit from the share screen, choosing where to post in
 * RedditSettingsActivity, and searching subreddits in RedditSearchActivity, against the rule's
 * test server. RedditSession holds the token, profile, chosen subreddit and recent subreddits as
 * shared state, and tearDown clears it after each test. Rows are read by building adapter views
 * directly, so no layout pass is needed. search types the text, then advances the main looper, and
 * info opens and closes a row's info dialog. makeTokenStale puts in an access token of "stale" to
 * drive the refresh paths.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.api.RedditSession;

import java.time.Duration;

import model.RedditToken;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RedditSettingsTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @After
    public void tearDown() {
        // All four kinds of state are cleared, so a token or pick from one test is never seen by
        // the next.
        RedditSession.clearToken();
        RedditSession.clearProfile();
        RedditSession.clearSubreddit();
        RedditSession.getRecentSubreddits().clear();
    }

    private static String row(ListView list, int position) {
        // A null convert view makes the adapter build a fresh row each time, so the text is read
        // whether or not that row is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text_title)).getText().toString();
    }

    private static void search(RedditSearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_search)).setText(text);
        // Advances the main looper clock 400 ms after typing, so work the text change posted with
        // a delay runs before the test checks results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Taps the info button of a row and returns the dialog's title and message, then closes it. */
    private static String info(ListView list, int position) {
        // The dialog count before the tap lets the wait tell the new dialog from earlier ones; the
        // result joins title and message with ": ", e.g. "football: Football talk".
        int shown = ShadowAlertDialog.getShownDialogs().size();
        list.getAdapter().getView(position, null, list).findViewById(R.id.button_info).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > shown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return text;
    }

    private static void makeTokenStale(String refreshToken) {
        RedditToken token = RedditSession.getToken();
        // Only the access token changes; type, expiry and scope are kept, and the refresh token is
        // kept too unless one is given.
        RedditSession.saveToken(new RedditToken("stale", token.tokenType, token.expiresIn, token.scope,
                refreshToken != null ? refreshToken : token.refreshToken));
    }

    @Test
    public void connectedThenSubredditSearchedCheckedAndPicked() throws Exception {
        TestSupport.signUp("hana");
        ShareClipActivity share = ShareClipTest.shareScreen(ShareClipTest.recordedSchedule()).get();
        share.findViewById(R.id.button_reddit).performClick();
        ShareClipTest.completeOauth(share);
        Intent[] opened = new Intent[1];
        // The assignment inside the condition keeps the intent the share screen started once it
        // appears; it is the settings intent built next.
        TestSupport.waitFor(() -> (opened[0] = ShareClipTest.next(share)) != null);
        assertEquals("u_reddit_user", RedditSession.getProfile());

        RedditSettingsActivity settings = Robolectric.buildActivity(RedditSettingsActivity.class, opened[0]).setup().get();
        ListView rows = settings.findViewById(android.R.id.list);
        // Two rows: the user's own profile at 0 and, at 1, the row that opens the search.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(settings.getString(R.string.label_your_profile), row(rows, 0));
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent searchIntent = shadowOf(settings).getNextStartedActivity();

        RedditSearchActivity search = Robolectric.buildActivity(RedditSearchActivity.class, searchIntent).setup().get();
        ListView found = search.findViewById(android.R.id.list);
        search(search, "tele");
        TestSupport.waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals("television", row(found, 0));
        assertEquals("television: Talk about TV\n\nLinks to clips are welcome", info(found, 0));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // Results are delivered by hand: settings finishes on OK, and the share screen, even when
        // given CANCELED, shows the subreddit that was picked.
        shadowOf(settings).receiveResult(searchIntent, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
        shadowOf(share).receiveResult(opened[0], Activity.RESULT_CANCELED, null);
        assertEquals("television", ((TextView) share.findViewById(R.id.button_reddit)).getText().toString());

        // The next visit lists it among the recent subreddits, checked; the own profile is picked back.
        RedditSettingsActivity again = Robolectric.buildActivity(RedditSettingsActivity.class).setup().get();
        ListView recent = again.findViewById(android.R.id.list);
        assertEquals("television", row(recent, 1));
        assertEquals(android.view.View.VISIBLE, recent.getAdapter().getView(1, null, recent).findViewById(R.id.image_selected).getVisibility());
        // Tapping row 0 makes the own profile the target again.
        recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, 0);
        assertEquals("u_reddit_user", RedditSession.getSubreddit());
    }

    @Test
    public void staleTokenRefreshedAndUnrefreshableOneConnectsAgain() throws Exception {
        TestSupport.signUp("ines");
        ShareClipActivity share = ShareClipTest.shareScreen(ShareClipTest.recordedSchedule()).get();
        ShareClipTest.connectReddit(share);
        RedditSession.saveSubreddit("football");

        // Settings: the info lookup meets the stale token, refreshes it and answers.
        makeTokenStale(null);
        RedditSettingsActivity settings = Robolectric.buildActivity(RedditSettingsActivity.class).setup().get();
        ListView rows = settings.findViewById(android.R.id.list);
        assertEquals("football: Football talk", info(rows, 1));
        // The info lookup left a new access token in place of "stale".
        assertTrue(!"stale".equals(RedditSession.getToken().accessToken));

        // Search: the same with a search.
        makeTokenStale(null);
        RedditSearchActivity search = Robolectric.buildActivity(RedditSearchActivity.class).setup().get();
        ListView found = search.findViewById(android.R.id.list);
        search(search, "foot");
        TestSupport.waitFor(() -> found.getAdapter().getCount() == 1);

        // A refresh token the server refuses: Reddit is connected again through its sign-in page.
        makeTokenStale("refused");
        search(search, "cook");
        // The refused refresh leads back into the sign-in flow, completed here on the search
        // screen before the result can show.
        ShareClipTest.completeOauth(search);
        TestSupport.waitFor(() -> found.getAdapter().getCount() == 1 && "cooking".equals(row(found, 0)));

        // Nothing matches: the list says so.
        search(search, "zzz");
        TestSupport.waitFor(() -> found.getAdapter().getCount() == 0);
        assertEquals(search.getString(R.string.alert_no_subreddits),
                ((TextView) search.findViewById(android.R.id.empty)).getText().toString());
    }

    @Test
    public void aQueryWithAHashIsSearchedAsTyped() throws Exception {
        TestSupport.signUp("jun");
        ShareClipTest.connectReddit(ShareClipTest.shareScreen(ShareClipTest.recordedSchedule()).get());
        RedditSearchActivity search = Robolectric.buildActivity(RedditSearchActivity.class).setup().get();
        ListView found = search.findViewById(android.R.id.list);
        search(search, "cooking");
        TestSupport.waitFor(() -> found.getAdapter().getCount() == 1);

        // The user types it as a hashtag: the '#' is part of the query, and no subreddit starts with it.
        search(search, "#cooking");
        // Waits for the count to move off 1, then requires exactly 0 along with the empty message.
        TestSupport.waitFor(() -> found.getAdapter().getCount() != 1);
        assertEquals(0, found.getAdapter().getCount());
        assertEquals(search.getString(R.string.alert_no_subreddits),
                ((TextView) search.findViewById(android.R.id.empty)).getText().toString());
    }
}
