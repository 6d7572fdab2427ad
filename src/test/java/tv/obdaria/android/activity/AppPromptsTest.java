package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.api.PrefsStore;
import app.clip.Intents;

import com.facebook.StandInAccount;
import com.facebook.login.LoginManager;

import java.util.Collections;

import model.Clip;
import model.Schedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppPromptsTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private ActivityController<MainActivity> main;
    private Schedule schedule;

    @Before
    public void setUp() {
        TestSupport.signUp("prompted");
        PrefsStore.putBoolean("clip_overlay", true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        schedule = TestSupport.earlierSchedule(TestSupport.liveSchedules().get(0), 1);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        LoginManager.getInstance().logOut();
        StandInAccount.set(null);
    }

    private Clip makeClip() {
        ShareClipActivity share = ShareClipTest.shareScreen(schedule).get();
        share.findViewById(R.id.text_share).performClick();
        // A one-element array lets the polling lambda store the intent it found.
        Intent[] back = new Intent[1];
        TestSupport.waitFor(() -> (back[0] = nextScreen(share)) != null);
        assertEquals(MainActivity.class.getName(), back[0].getComponent().getClassName());
        // Delivering the intent to main is what makes main count the new clip and possibly start a
        // prompt.
        main.newIntent(back[0]);
        return back[0].getParcelableExtra(Intents.EXTRA_CLIP);
    }

    /**
     * The next screen the activity started, past the caption suggestions and intents without a
     * component.
     */
    private static Intent nextScreen(Activity activity) {
        Intent next;
        do {
            // Each call removes one intent from the started list, so the loop drains the skipped
            // ones; it returns null once none are left.
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null
                || next.getComponent().getClassName().equals(AutoCompleteActivity.class.getName())));
        return next;
    }

    private String nextFromMain() {
        Intent next = nextScreen(main.get());
        // Null means main started nothing, which the tests use to assert that no prompt opened.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theThirdClipMadeOpensTheLikePromptOnceAndTheFifthTheInvite() {
        // Seeded at 2, so this clip brings the count to 3.
        PrefsStore.putInt("clip_count", 2);
        makeClip();
        assertEquals(3, PrefsStore.getInt("clip_count", 0));
        assertEquals(LikeAppActivity.class.getName(), nextFromMain());
        assertTrue(PrefsStore.getBoolean("like_app_displayed", false));

        // The fourth clip opens nothing, and the fifth opens the invite screen.
        makeClip();
        assertNull(nextFromMain());
        makeClip();
        assertEquals(InviteFriendsActivity.class.getName(), nextFromMain());

        // The like prompt shows only once.
        PrefsStore.putInt("clip_count", 2);
        makeClip();
        assertNull(nextFromMain());
    }

    @Test
    public void theThirdShareOfAClipOpensTheLikePrompt() {
        Clip clip = makeClip();
        // Drains whatever main started after this clip, so the later checks see only the share
        // screen's result.
        nextFromMain();
        StandInAccount.set(new StandInAccount("4100", "Sha Rer", null, null, Collections.emptySet()));
        // Seeded at 2, so the share below is the third.
        PrefsStore.putInt("share_count", 2);

        // Sharing an existing clip again counts a share.
        ShareClipActivity share = Robolectric.buildActivity(ShareClipActivity.class,
                Intents.shareClipIntent(clip, 1)).setup().get();
        // The share button is clicked only once the screen has enabled it.
        TestSupport.waitFor(() -> share.findViewById(R.id.text_share).isEnabled());
        share.findViewById(R.id.text_share).performClick();
        TestSupport.waitFor(share::isFinishing);
        assertEquals(3, PrefsStore.getInt("share_count", 0));
        assertEquals(LikeAppActivity.class.getName(), nextScreen(share).getComponent().getClassName());

        // Shown once only.
        ShareClipActivity again = Robolectric.buildActivity(ShareClipActivity.class,
                Intents.shareClipIntent(clip, 1)).setup().get();
        TestSupport.waitFor(() -> again.findViewById(R.id.text_share).isEnabled());
        again.findViewById(R.id.text_share).performClick();
        TestSupport.waitFor(again::isFinishing);
        // The count keeps rising to 4, but the like prompt is not started again.
        assertEquals(4, PrefsStore.getInt("share_count", 0));
        assertNull(nextScreen(again));
    }
}
