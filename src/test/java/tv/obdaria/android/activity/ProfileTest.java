/*
 * Checks the profile screens against the rule's test server: the own profile as page 2 of
 * MainActivity's pager, and another user's profile in ProfileActivity. Each TestSupport.signUp
 * call switches the signed-in account, and otherUserWithAClip relies on that order. Results are
 * read from view texts and from the server through raw TestSupport.api calls. Loads answer
 * asynchronously, so checks poll with TestSupport.waitFor.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.api.PrefsStore;
import app.clip.Intents;
import app.clip.Services;

import java.util.ArrayList;
import java.util.List;

import model.Clip;
import model.Profile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.fragment.ProfileFragment;

/** Job: the profile tab and ProfileActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs another user up with a clip, then signs the viewer up; returns the other user's id. */
    private static int otherUserWithAClip() {
        TestSupport.signUp("other");
        ClipListTest.createClip("other's clip");
        // Read while "other" is still signed in; after the next signUp the account id would be the
        // viewer's.
        int id = Services.getUserSettings().getAccountId();
        TestSupport.signUp("viewer");
        return id;
    }

    @Test
    public void ownProfileTabShowsCountsClipsVotesAndTheEditButton() throws Exception {
        TestSupport.signUp("owner");
        Clip mine = ClipListTest.createClips(2, "mine").get(0);
        // Only the first clip gets a vote through the raw API, so the tab tagged 1 has exactly
        // that clip to list.
        TestSupport.api("POST", "/api/v3/clips/" + mine.id + "/vote/", "{\"vote\": 1}");
        PrefsStore.putBoolean("clip_overlay", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        ListView clips = TestSupport.fragment(activity, ProfileFragment.class).requireView().findViewById(android.R.id.list);
        // Both the clip rows and the count text must reach 2, since they fill in separately.
        TestSupport.waitFor(() -> ClipListTest.clipCount(clips) == 2 && text(activity, R.id.text_clips_count).equals("2"));
        assertEquals("owner", text(activity, R.id.text_name));

        activity.findViewById(R.id.view_tab).findViewWithTag(1).performClick();
        TestSupport.waitFor(() -> ClipListTest.clipCount(clips) == 1);
        // getHeaderViewsCount is the position of the first clip row, just after the header rows.
        assertEquals(mine.id, ((Clip) clips.getItemAtPosition(clips.getHeaderViewsCount())).id);

        // On one's own profile the follow button reads edit and opens EditProfileActivity instead.
        assertEquals(activity.getString(R.string.button_edit_profile), text(activity, R.id.text_follow));
        activity.findViewById(R.id.text_follow).performClick();
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileTabStillFollowsDeletionsAfterItsViewIsRebuilt() {
        TestSupport.signUp("owner");
        Clip gone = ClipListTest.createClips(2, "mine").get(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        ProfileFragment profile = TestSupport.fragment(activity, ProfileFragment.class);
        TestSupport.waitFor(() -> ClipListTest.clipCount(profile.requireView().findViewById(android.R.id.list)) == 2);
        // Page 0 destroys the profile page's view; coming back builds a new one on the same fragment.
        pager.setCurrentItem(0);
        // Runs the pending main-looper work so the move to page 0 completes before the pager goes
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(2);
        // The list is looked up again in the rebuilt view, so the final count is taken from the
        // list now on screen.
        ListView clips = profile.requireView().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> ClipListTest.clipCount(clips) == 2);

        MoreActivity more = Robolectric.buildActivity(MoreActivity.class, Intents.moreIntent(gone)).setup().get();
        ((ViewGroup) more.getSupportFragmentManager().findFragmentById(R.id.fragment_more).getView()).getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(more::isFinishing);
        // The deletion made in MoreActivity reaches the rebuilt list: two clips become one.
        assertEquals(1, ClipListTest.clipCount(clips));
    }

    @Test
    public void anotherUsersProfileIsFollowedAndUnfollowed() throws Exception {
        int other = otherUserWithAClip();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class,
                Intents.profileByIdIntent(other)).setup().get();
        ListView clips = activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> ClipListTest.clipCount(clips) == 1 && text(activity, R.id.text_name).equals("other"));
        assertEquals(activity.getString(R.string.button_follow), text(activity, R.id.text_follow));

        // Other screens hear of each change.
        List<Boolean> changes = new ArrayList<>();
        // The listener records each follow state it hears, in order, so the two clicks must give
        // true, then false.
        Profile.addListener(activity, new Profile.FollowStateListener() {
            @Override
            public void onFollowChanged(boolean following) {
                changes.add(following);
            }
        });
        activity.findViewById(R.id.text_follow).performClick();
        TestSupport.waitFor(() -> changes.equals(List.of(true)));
        // apiFollowing asks the server directly, so the change must be stored and not only drawn.
        assertTrue(apiFollowing(other));
        // The profile reloads after each change; a load sent before it may answer last.
        TestSupport.waitFor(() -> activity.getString(R.string.button_following).equals(text(activity, R.id.text_follow)));
        activity.findViewById(R.id.text_follow).performClick();
        TestSupport.waitFor(() -> changes.equals(List.of(true, false)));
        assertFalse(apiFollowing(other));
        TestSupport.waitFor(() -> activity.getString(R.string.button_follow).equals(text(activity, R.id.text_follow)));
    }

    /**
     * Any failure of the request or of reading the field fails the test as an AssertionError, so
     * callers need no throws clause.
     */
    private static boolean apiFollowing(int id) {
        try {
            return TestSupport.api("GET", "/api/v3/profiles/" + id + "/", null).getBoolean("following");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void failuresToLoadAndToFollowAreShown() {
        int other = otherUserWithAClip();
        ProfileActivity shown = Robolectric.buildActivity(ProfileActivity.class,
                Intents.profileByIdIntent(other)).setup().get();
        TestSupport.waitFor(() -> text(shown, R.id.text_name).equals("other"));
        // Stopping the API after the load makes only the follow fail: the toast names the user and
        // the button stays on follow.
        server.api.stop();
        shown.findViewById(R.id.text_follow).performClick();
        TestSupport.waitFor(() -> shown.getString(R.string.toast_follow_failed, "other").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown.getString(R.string.button_follow), text(shown, R.id.text_follow));

        // This activity starts with the server already stopped, so its load fails: toast,
        // try-again message and no clip rows.
        ProfileActivity failed = Robolectric.buildActivity(ProfileActivity.class,
                Intents.profileByIdIntent(other)).setup().get();
        TestSupport.waitFor(() -> failed.getString(R.string.toast_load_profile_failed).equals(ShadowToast.getTextOfLatestToast()));
        TextView message = failed.findViewById(R.id.text_try_again);
        TestSupport.waitFor(() -> message.isShown());
        assertEquals(failed.getString(R.string.alert_unable_to_load), message.getText().toString());
        assertFalse(ClipListTest.clipCount(failed.findViewById(android.R.id.list)) > 0);
    }
}
