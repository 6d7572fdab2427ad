/*
 * Runs Robolectric tests of the share screen: it creates a clip from intent extras, connects
 * Facebook, Twitter and Reddit, and posts to each. Other tests cover the Reddit rate limit and
 * duplicate link, a cancelled login, a missing caption, a stopped server, stale tokens and a
 * rebuild. The helpers build on one another: shareScreen builds the screen, next skips the caption
 * editor, completeOauth approves the sign-in page, and connectReddit also drives the Reddit
 * settings screen and returns its result. tearDown clears the sessions held in static state.
 * tweets reads the server's posted tweets through reflection.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import app.api.PrefsStore;
import app.api.RedditSession;
import app.clip.Intents;

import com.facebook.StandInAccount;
import com.facebook.login.LoginManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import model.Clip;
import model.Schedule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ShareClipTest {
    /**
     * Each test gets its own server through this rule; some tests stop it to cause failures.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @After
    public void tearDown() {
        // Sessions the app keeps in static fields outlive the test's preferences.
        LoginManager.getInstance().logOut();
        // Setting null leaves no current Facebook account, so the next test starts without one.
        StandInAccount.set(null);
        RedditSession.clearToken();
        RedditSession.clearProfile();
        RedditSession.clearSubreddit();
        // The returned list is cleared in place, which empties the recent subreddits kept by the
        // session.
        RedditSession.getRecentSubreddits().clear();
    }

    /** The schedule before the live one: recorded whole, so any clip of it can be made. */
    static Schedule recordedSchedule() {
        // The argument 1 asks for the schedule one before the longest-running live schedule.
        return TestSupport.earlierSchedule(SelectSegmentTest.liveSchedule(), 1);
    }

    /** The share screen as the cover screen starts it, for a 20 s clip at the end of the schedule. */
    static ActivityController<ShareClipActivity> shareScreen(Schedule schedule) {
        // Every time is counted back from the segment's end. With an end of 600000, the segment
        // runs 540000 to 600000, the clip 580000 to 600000, and the thumbnail is at 590000.
        long end = schedule.segment.endTime;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareClipActivity.class)
                .putExtra(Intents.EXTRA_SCHEDULE, schedule)
                .putExtra(Intents.EXTRA_SEGMENT_START, end - 60000)
                .putExtra(Intents.EXTRA_SEGMENT_END, end)
                .putExtra(Intents.EXTRA_CLIP_START, end - 20000)
                .putExtra(Intents.EXTRA_CLIP_END, end)
                .putExtra(Intents.EXTRA_THUMB_TIME, end - 10000);
        return Robolectric.buildActivity(ShareClipActivity.class, intent).setup();
    }

    /**
     * The next screen the activity started, past the caption editor, which opens whenever the
     * caption takes the focus (as it does here, outside touch mode, when the inputs come back).
     */
    static Intent next(Activity activity) {
        Intent intent;
        do {
            // Each call removes an intent from the queue, so any skipped caption-editor intents
            // are gone; the loop returns null once the queue is empty.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent().getClassName().equals(AutoCompleteActivity.class.getName()));
        return intent;
    }

    /** The sign-in page the host started next (OauthActivity), approved by the user. */
    static void completeOauth(Activity host) throws Exception {
        // A one-element array lets the lambda below store the intent, because a lambda can only
        // use effectively final locals.
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the first intent found after the caption
        // editor, so the assert can read it.
        TestSupport.waitFor(() -> (started[0] = next(host)) != null);
        assertEquals(OauthActivity.class.getName(), started[0].getComponent().getClassName());
        TestSupport.approveOauth(host, started[0], null);
    }

    /** Connects Reddit from the share screen and picks the own profile on the settings screen. */
    static void connectReddit(ShareClipActivity share) throws Exception {
        // Tapping the Reddit button starts the sign-in page, and after approval the settings
        // screen.
        share.findViewById(R.id.button_reddit).performClick();
        completeOauth(share);
        Intent[] settings = new Intent[1];
        TestSupport.waitFor(() -> (settings[0] = next(share)) != null);
        // The settings screen is built from the intent that was really started, so it gets that
        // intent's extras.
        RedditSettingsActivity activity = Robolectric.buildActivity(RedditSettingsActivity.class, settings[0]).setup().get();
        ListView rows = activity.findViewById(android.R.id.list);
        // Row 0 is the user's own profile; choosing it must finish the settings screen.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(activity.isFinishing());
        // Hands the settings screen's result code back to the share screen with the request intent
        // and no data, as returning from that screen would.
        shadowOf(share).receiveResult(settings[0], shadowOf(activity).getResultCode(), null);
    }

    @SuppressWarnings("unchecked")
    private List<String> tweets() throws Exception {
        // getDeclaredField finds non-public fields too, and setAccessible lets get read them. The
        // list returned is the server's own object, so it shows every tweet posted before it is
        // read.
        Field external = ApiServer.class.getDeclaredField("external");
        external.setAccessible(true);
        Object apis = external.get(server.api);
        Field tweets = apis.getClass().getDeclaredField("tweets");
        tweets.setAccessible(true);
        return (List<String>) tweets.get(apis);
    }

    @Test
    public void clipCreatedAndPostedToFacebookTwitterAndReddit() throws Exception {
        TestSupport.signUp("carla");
        StandInAccount facebook = new StandInAccount("4001", "Carla", "carla@example.com", null, Collections.emptySet());
        // The account is set before the screen is built, so the Facebook login can find it.
        StandInAccount.set(facebook);
        Schedule schedule = recordedSchedule();
        ShareClipActivity share = shareScreen(schedule).get();

        share.findViewById(R.id.switch_facebook).performClick();
        // The switch stays disabled while its login runs, so waiting until it is enabled waits for
        // the login to end.
        TestSupport.waitFor(() -> share.findViewById(R.id.switch_facebook).isEnabled());
        share.findViewById(R.id.switch_twitter).performClick();
        completeOauth(share);
        TestSupport.waitFor(() -> share.findViewById(R.id.switch_twitter).isEnabled());
        connectReddit(share);
        // After the own profile is chosen, the Reddit button shows the label_your_profile text.
        assertEquals(share.getString(R.string.label_your_profile),
                ((android.widget.TextView) share.findViewById(R.id.button_reddit)).getText().toString());

        ((EditText) share.findViewById(R.id.edit_caption)).setText("What a #finish");
        share.findViewById(R.id.text_share).performClick();

        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = next(share)) != null);
        Intent main = started[0];
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Clip created = main.getParcelableExtra(Intents.EXTRA_CLIP);
        // The clip is read back from the server to check what was really stored, not just what the
        // intent carried.
        Clip stored = ClipListTest.fetchClip(created.id);
        assertEquals("What a #finish", stored.caption);
        // The stored start equals EXTRA_CLIP_START, which is 20 s before the segment's end.
        assertEquals(schedule.segment.endTime - 20000, stored.startTime);

        assertEquals(1, facebook.posts.size());
        assertEquals(created.shareUrl.toString(), facebook.posts.get(0).getString("link"));
        // The tweet is the caption, one space, then the share URL.
        assertEquals(Collections.singletonList("What a #finish " + created.shareUrl), tweets());
        // A null latest toast means no share reported a failure.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    /** The message of the dialog the screen shows now, which the user then closes. */
    private static String dialogMessage(Activity activity, int previous) {
        // previous is the number of dialogs already shown, so an earlier dialog cannot satisfy the
        // wait.
        TestSupport.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > previous);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Pressing the positive button closes the dialog, and the screen then goes on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        return message;
    }

    @Test
    public void redditRateLimitAndRepeatedLinkShowTheirMessages() throws Exception {
        TestSupport.signUp("dora");
        Schedule schedule = recordedSchedule();
        ShareClipActivity first = shareScreen(schedule).get();
        connectReddit(first);
        ((EditText) first.findViewById(R.id.edit_caption)).setText("first");
        first.findViewById(R.id.text_share).performClick();
        Intent[] main = new Intent[1];
        TestSupport.waitFor(() -> (main[0] = next(first)) != null);
        Clip clip = main[0].getParcelableExtra(Intents.EXTRA_CLIP);

        // A second link within a minute: the server's rate limit, in whole minutes.
        ShareClipActivity second = shareScreen(schedule).get();
        ((EditText) second.findViewById(R.id.edit_caption)).setText("second");
        second.findViewById(R.id.text_share).performClick();
        // Quantity 1 selects the singular form, and the format argument 1 fills in one minute.
        assertEquals(second.getResources().getQuantityString(R.plurals.alert_reddit_share_failed_ratelimit_time, 1, 1),
                dialogMessage(second, 0));

        // The first clip shared again to the same subreddit: already submitted.
        ShareClipActivity again = Robolectric.buildActivity(ShareClipActivity.class, Intents.shareClipIntent(clip, 3)).setup().get();
        again.findViewById(R.id.text_share).performClick();
        // One dialog was already shown in this test, so previous is 1.
        assertEquals(again.getString(R.string.toast_reddit_share_failed_duplicate), dialogMessage(again, 1));
        // After the duplicate message, the screen finishes.
        assertTrue(again.isFinishing());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void redditRateLimitClosedWithBackGoesOnAsAfterOk() throws Exception {
        TestSupport.signUp("dirk");
        Schedule schedule = recordedSchedule();
        ShareClipActivity first = shareScreen(schedule).get();
        connectReddit(first);
        ((EditText) first.findViewById(R.id.edit_caption)).setText("first");
        first.findViewById(R.id.text_share).performClick();
        TestSupport.waitFor(() -> next(first) != null);

        // A second link within a minute; the user closes the rate-limit dialog with the back button.
        ShareClipActivity second = shareScreen(schedule).get();
        ((EditText) second.findViewById(R.id.edit_caption)).setText("second");
        second.findViewById(R.id.text_share).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getShownDialogs().size() > 0);
        // cancel() closes the dialog the way the back button does, not through its positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        // As after OK: the new clip opens on the main screen, with no failure toast.
        Intent[] main = new Intent[1];
        TestSupport.waitFor(() -> (main[0] = next(second)) != null);
        // After a cancel, the screen still goes on to the main screen.
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void cancelledLoginsMissingCaptionAndFailedCreateAreRefused() throws Exception {
        TestSupport.signUp("emil");
        Schedule schedule = recordedSchedule();
        ShareClipActivity share = shareScreen(schedule).get();

        // No Facebook account on the device: the login cancels and the switch goes back off.
        android.widget.Switch facebook = share.findViewById(R.id.switch_facebook);
        // No StandInAccount is set, so the login cancels.
        facebook.performClick();
        TestSupport.waitFor(() -> facebook.isEnabled());
        // When the login ends, the switch is enabled again but unchecked.
        assertTrue(!facebook.isChecked());

        // Reddit without a caption: the screen asks for one and creates nothing.
        connectReddit(share);
        share.findViewById(R.id.text_share).performClick();
        // Sharing to Reddit with an empty caption shows alert_reddit_no_caption.
        assertEquals(share.getString(R.string.alert_reddit_no_caption), dialogMessage(share, 0));
        // The share button is enabled again, so the user can add a caption and retry.
        assertTrue(share.findViewById(R.id.text_share).isEnabled());

        // The server unreachable: the clip is not created and the button comes back.
        ((EditText) share.findViewById(R.id.edit_caption)).setText("lost");
        // The server is stopped before the share, so creating the clip fails.
        server.api.stop();
        share.findViewById(R.id.text_share).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(share.getString(R.string.toast_create_clip_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(share.findViewById(R.id.text_share).isEnabled());
    }

    @Test
    public void existingClipSharedToAFacebookPageTheUserManages() throws Exception {
        TestSupport.signUp("finn");
        // The account manages one page that has the CREATE_CONTENT task.
        StandInAccount facebook = new StandInAccount("4002", "Finn", null, null, Collections.emptySet())
                .addPage("7001", "Finn's Kitchen", "CREATE_CONTENT");
        StandInAccount.set(facebook);
        ShareClipActivity create = shareScreen(recordedSchedule()).get();
        // A clip is created first, so the later screen can share an existing clip.
        create.findViewById(R.id.text_share).performClick();
        Intent[] main = new Intent[1];
        TestSupport.waitFor(() -> (main[0] = next(create)) != null);
        Clip clip = main[0].getParcelableExtra(Intents.EXTRA_CLIP);

        // Sharing from a clip cell: Facebook is chosen, and the login asks where to post.
        ShareClipActivity share = Robolectric.buildActivity(ShareClipActivity.class, Intents.shareClipIntent(clip, 1)).setup().get();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView accounts = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
        // The dialog lists two choices; row 0 is the page, as the account name shown next
        // confirms.
        assertEquals(2, accounts.getAdapter().getCount());
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
        TestSupport.waitFor(() -> share.findViewById(R.id.text_share).isEnabled());
        assertEquals("Finn's Kitchen", ((android.widget.TextView) share.findViewById(R.id.text_account_name)).getText().toString());

        ((EditText) share.findViewById(R.id.edit_caption)).setText("Tonight's dish");
        share.findViewById(R.id.text_share).performClick();
        // The screen finishes once the post is made.
        TestSupport.waitFor(share::isFinishing);
        assertEquals(1, facebook.posts.size());
        JSONObject post = facebook.posts.get(0);
        // The post goes to the page's id, not to the user.
        assertEquals("7001", post.getString("target"));
        assertEquals("Tonight's dish", post.getString("message"));
        assertEquals(clip.shareUrl.toString(), post.getString("link"));

        // Later the Facebook login is gone, while the page stays chosen: a new clip is still made,
        // the user is told the Facebook share failed, and nothing is posted.
        LoginManager.getInstance().logOut();
        // Only the login is cleared; the page choice is kept, which is the case this part checks.
        StandInAccount.set(null);
        ShareClipActivity later = shareScreen(recordedSchedule()).get();
        later.findViewById(R.id.text_share).performClick();
        Intent[] opened = new Intent[1];
        TestSupport.waitFor(() -> (opened[0] = next(later)) != null);
        assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(later.getString(R.string.toast_facebook_share_failed), ShadowToast.getTextOfLatestToast());
        // The post count is unchanged from before, so nothing new was posted.
        assertEquals(1, facebook.posts.size());
    }

    @Test
    public void staleTwitterAndRedditTokensAreRenewedAndThePostsGoOut() throws Exception {
        TestSupport.signUp("gina");
        ShareClipActivity share = shareScreen(recordedSchedule()).get();
        share.findViewById(R.id.switch_twitter).performClick();
        completeOauth(share);
        TestSupport.waitFor(() -> share.findViewById(R.id.switch_twitter).isEnabled());
        connectReddit(share);

        // Tokens the services no longer take: Twitter answers 401 and is signed into again;
        // Reddit's access token is refreshed with its refresh token.
        app.api.TwitterOAuth.storeTwitterToken("1000-revoked", "secret");
        // The stored Twitter token is replaced, so the Twitter share gets a 401 and must sign in
        // again, which the completeOauth call below approves.
        model.RedditToken token = RedditSession.getToken();
        // Only the access token changes; the kept refresh token lets the Reddit session get a new
        // one.
        RedditSession.saveToken(new model.RedditToken("expired", token.tokenType, token.expiresIn, token.scope, token.refreshToken));
        ((EditText) share.findViewById(R.id.edit_caption)).setText("again");
        share.findViewById(R.id.text_share).performClick();
        completeOauth(share);

        Intent[] main = new Intent[1];
        TestSupport.waitFor(() -> (main[0] = next(share)) != null);
        Clip clip = main[0].getParcelableExtra(Intents.EXTRA_CLIP);
        assertEquals(Collections.singletonList("again " + clip.shareUrl), tweets());
        // The stored access token is no longer "expired", so a refresh took place.
        assertTrue(!"expired".equals(RedditSession.getToken().accessToken));
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void theSwitchesShownAreTheNetworksPostedToAlsoAfterARebuild() throws Exception {
        TestSupport.signUp("hana");
        // Twitter turned on in Settings before the first share screen, which resets both choices.
        PrefsStore.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.preference_key_twitter), true);
        ActivityController<ShareClipActivity> controller = shareScreen(recordedSchedule());
        ShareClipActivity first = controller.get();
        assertEquals(false, ((CompoundButton) first.findViewById(R.id.switch_twitter)).isChecked());

        first.findViewById(R.id.switch_twitter).performClick();
        completeOauth(first);
        TestSupport.waitFor(() -> first.findViewById(R.id.switch_twitter).isEnabled());
        // The rebuild comes after Twitter is turned on; a single tweet after sharing shows the
        // choice survived it.
        controller.recreate();
        ShareClipActivity share = controller.get();
        ((EditText) share.findViewById(R.id.edit_caption)).setText("turned");
        share.findViewById(R.id.text_share).performClick();

        Intent[] main = new Intent[1];
        TestSupport.waitFor(() -> (main[0] = next(share)) != null);
        Clip clip = main[0].getParcelableExtra(Intents.EXTRA_CLIP);
        assertEquals(Collections.singletonList("turned " + clip.shareUrl), tweets());
    }
}
