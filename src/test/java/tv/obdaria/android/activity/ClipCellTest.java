/*
 * Tests the action buttons of one clip cell. setUp has one user make a clip, then signs up a
 * second user and opens the list by the clip's id, so every action is taken on someone else's
 * clip. shareMenu opens the share popup and clicks an option by index, and waitForToast checks the
 * toast text. fetchClip reads the clip's state back from the server. The tests cover normal
 * success, server replies showing the change was already made, and failures after the API server
 * is stopped.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import api.request.DeleteReclipRequest;
import api.request.CreateReclipRequest;

import app.clip.Intents;
import app.clip.Services;

import model.Clip;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Job: a clip cell's actions: vote, reclip and un-reclip, share, comments, more, embed code. */
@RunWith(RobolectricTestRunner.class)
public class ClipCellTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private Clip clip;
    private ClipListActivity activity;

    @Before
    public void setUp() {
        TestSupport.signUp("maker");
        clip = ClipListTest.createClip("look at this");
        // Signing up again makes "viewer" the signed-in user for the rest of the test.
        TestSupport.signUp("viewer");
        // Opened by id (as a link does), the list shows the clip once the server has sent it.
        activity = Robolectric.buildActivity(ClipListActivity.class, Intents.clipListByIdIntent(clip.id)).setup().get();
        TestSupport.waitFor(() -> ClipListTest.clipCount(ClipListTest.list(activity)) == 1);
    }

    private void shareMenu(int option) {
        // Toasts are cleared first, so waitForToast waits for a toast from this action and not an
        // earlier one.
        ShadowToast.reset();
        activity.findViewById(R.id.button_share).performClick();
        ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(menu.isShowing());
        menu.performItemClick(option);
        TestSupport.waitFor(() -> true);
    }

    private void waitForToast(int text) {
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private int favoriteIcon() {
        ImageView favorite = activity.findViewById(R.id.button_favorite);
        // The resource id the icon was created from, compared against the filled and unfilled
        // drawables.
        return shadowOf(favorite.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void voteReclipShareCommentsMoreAndEmbed() {
        activity.findViewById(R.id.button_favorite).performClick();
        // The icon fills at once, and the server's vote reaches 1 only after the request
        // completes.
        assertEquals(R.drawable.icon_clip_favorite_filled, favoriteIcon());
        TestSupport.waitFor(() -> ClipListTest.fetchClip(clip.id).vote == 1);

        // Option 3 toggles the reclip: the first press reclips and the second undoes it, as the
        // toasts and server state show.
        shareMenu(3);
        waitForToast(R.string.toast_reclip_success);
        assertTrue(ClipListTest.fetchClip(clip.id).reclipped);
        shareMenu(3);
        waitForToast(R.string.toast_unreclip_success);
        assertFalse(ClipListTest.fetchClip(clip.id).reclipped);

        // Option 0 opens the share screen with provider extra 1.
        shareMenu(0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareClipActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra(Intents.EXTRA_PROVIDER, 0));
        shareMenu(4);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS body is the caption, a space, then the share URL.
        assertEquals("look at this " + clip.shareUrl, sms.getStringExtra("sms_body"));
        shareMenu(5);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(clip.shareUrl.toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitForToast(R.string.toast_copy_to_clipboard);
        shareMenu(6);
        assertEquals(EmbedCodeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shareMenu(7);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("look at this " + clip.shareUrl,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.text_comment).performClick();
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
        assertTrue("no comments yet: the input gets the focus", comments.getBooleanExtra(Intents.EXTRA_EDIT, false));
        activity.findViewById(R.id.button_more).performClick();
        assertEquals(MoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reclipAnswersThatTheServerAlreadyHasAreTakenAsDone() {
        // Reclipped meanwhile elsewhere: the duplicate answer counts as a reclip.
        boolean[] done = new boolean[1];
        // The reclip is made through the session store directly, so the server already has it when
        // the cell asks; the error handler throws so any failure ends the test.
        Services.getSessionStore().add(new CreateReclipRequest(clip.id, c -> done[0] = true, e -> { throw new AssertionError(e); }, null));
        TestSupport.waitFor(() -> done[0]);
        shareMenu(3);
        // The server's duplicate answer is treated as success, and the success toast is shown.
        waitForToast(R.string.toast_reclip_success);

        // Un-reclipped meanwhile elsewhere: the 404 counts as an un-reclip.
        done[0] = false;
        Services.getSessionStore().add(new DeleteReclipRequest(clip.id, v -> done[0] = true, e -> { throw new AssertionError(e); }, null));
        TestSupport.waitFor(() -> done[0]);
        shareMenu(3);
        waitForToast(R.string.toast_unreclip_success);
        // The server's 404 for an already removed reclip is treated as a successful un-reclip.
        assertFalse(ClipListTest.fetchClip(clip.id).reclipped);
    }

    @Test
    public void voteAndReclipFailuresShowTheirToasts() {
        server.api.stop();
        activity.findViewById(R.id.button_favorite).performClick();
        waitForToast(R.string.toast_favorite_clip_failed);
        // After the failed vote, the icon goes back to unfilled.
        assertEquals(R.drawable.icon_clip_favorite, favoriteIcon());
        shareMenu(3);
        waitForToast(R.string.toast_reclip_failed);
    }
}
