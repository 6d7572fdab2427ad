/*
 * Drives MoreActivity, the screen behind a clip's more button, against the rule's test server.
 * Every test first signs up "owner", so a clip made straight away is the viewer's own. Signing up
 * "reader" afterwards makes that same clip another user's. Tests read the header texts, click rows
 * found with positionOf through clickRow, and press the button that actionButton returns. Server
 * effects are confirmed with new requests on the session store, polled with TestSupport.waitFor.
 * One test changes the default time zone, so the device zone is saved and restored after each
 * test.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import api.request.CreateReclipRequest;
import api.request.DeleteClipRequest;

import app.clip.Intents;
import app.clip.Services;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import model.Clip;
import model.Profile;
import model.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Job: More (a clip cell's "more" button): the clip's show and air time, its tags to follow, delete or report. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Captured when JUnit builds the instance for a test, before the test body can change the
     * default, so restoreDeviceZone puts the device zone back and later tests do not run in the
     * zone set here.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TestSupport.signUp("owner");
    }

    @After
    public void restoreDeviceZone() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Returns the first matching position, scanning every getCount position, including headers, so
     * the index works directly with getItemAtPosition and performItemClick; fails the test with an
     * AssertionError when nothing matches.
     */
    private static int positionOf(ListView list, Object item) {
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // Profile rows are matched by id, so a Profile from another fetch still finds its row;
            // every other item is matched with equals.
            if (item instanceof Profile ? row instanceof Profile && ((Profile) row).id == ((Profile) item).id : item.equals(row)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + item);
    }

    /** The delete or report button under the list (a section header row has one of that id too). */
    private static TextView actionButton(MoreActivity activity) {
        return (TextView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_more)
                .getView()).getChildAt(1);
    }

    /**
     * Scrolls the row into view, then clicks its child view; the child index is the position less
     * the first visible one, e.g. position 9 with 6 first on screen is child 3.
     */
    private static void clickRow(ListView list, int position) {
        list.setSelection(position);
        ClipListTest.list((android.app.Activity) list.getContext());
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
    }

    @Test
    public void anotherUsersClipShowsItsShowFollowsTagsAndOwnerAndIsReported() {
        Clip clip = ClipListTest.createClip("more please");
        TestSupport.signUp("reader");
        boolean[] reclipped = new boolean[1];
        // The reader reclips the owner's clip on the server before the screen opens, so the reclip
        // section has an entry; the flag sits in a one-element array so the lambda can set it.
        Services.getSessionStore().add(new CreateReclipRequest(clip.id, c -> reclipped[0] = true, e -> { throw new AssertionError(e); }, null));
        TestSupport.waitFor(() -> reclipped[0]);

        // The device is in another zone than the station: the air time is the station's clock.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class, Intents.moreIntent(clip)).setup().get();
        assertEquals(clip.schedule.details.title, ((TextView) activity.findViewById(R.id.text_show_name)).getText().toString());
        assertEquals(clip.schedule.station.name, ((TextView) activity.findViewById(R.id.text_network_name)).getText().toString());
        String episode = ((TextView) activity.findViewById(R.id.text_season_episode)).getText().toString();
        assertTrue(episode, episode.endsWith(activity.getString(R.string.label_episode, clip.schedule.details.episode)));
        String airTime = ((TextView) activity.findViewById(R.id.text_air_time)).getText().toString();
        // Formatting the label with an empty argument and trimming leaves just its fixed prefix.
        assertTrue(airTime, airTime.startsWith(activity.getString(R.string.label_air_time, "").trim()));
        // The expected time comes from the schedule's epoch milliseconds in the station's zone,
        // e.g. 20:05 there must read " at 8:05pm " whatever the Tokyo default says.
        ZonedDateTime aired = Instant.ofEpochMilli(clip.schedule.startTime).atZone(ZoneId.of(clip.schedule.station.timezone));
        assertTrue(airTime, airTime.contains(DateTimeFormatter.ofPattern(" 'at' h:mm", Locale.US).format(aired)
                + (aired.getHour() < 12 ? "am " : "pm ")));
        ListView list = ClipListTest.list(activity);
        // The reclip section lists the reader once the server answers.
        TestSupport.waitFor(() -> list.getCount() > positionOf(list, clip.owner) + 1);
        assertEquals("reader", ((Profile) list.getItemAtPosition(list.getCount() - 1)).username);

        // Following the show and the clip's owner from their rows is stored on the server.api.
        Tag show = clip.schedule.details.show;
        // The show tag's row and the owner's row are clicked in turn; the clip is then fetched
        // again until both report following.
        clickRow(list, positionOf(list, show));
        clickRow(list, positionOf(list, clip.owner));
        TestSupport.waitFor(() -> {
            Clip fresh = ClipListTest.fetchClip(clip.id);
            return fresh.schedule.details.show.following && fresh.owner.following;
        });

        // Another's clip is reported by email, with its link.
        TextView action = actionButton(activity);
        assertEquals(activity.getString(R.string.button_report_clip), action.getText().toString());
        action.performClick();
        // Report starts an email intent, not a request: mailto, with the clip's share URL in the
        // body text.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:", email.getDataString());
        assertEquals(activity.getString(R.string.email_body_report, clip.shareUrl.toString()),
                email.getStringExtra(Intent.EXTRA_TEXT));

        // The show name opens the list for the show's tag, passed as EXTRA_TAG.
        activity.findViewById(R.id.text_show_name).performClick();
        Intent showList = shadowOf(activity).getNextStartedActivity();
        assertEquals(show, showList.getParcelableExtra(Intents.EXTRA_TAG));
    }

    @Test
    public void ownClipIsDeletedAfterConfirming() {
        // Created right after setUp, so the clip belongs to the signed-in owner and the button
        // offers delete.
        Clip clip = ClipListTest.createClip("mine");
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class, Intents.moreIntent(clip)).setup().get();
        TextView action = actionButton(activity);
        assertEquals(activity.getString(R.string.button_delete_clip), action.getText().toString());
        action.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_delete_clip), shadowOf(confirm).getMessage().toString());
        // The delete is sent only from the dialog's positive button; the activity finishes once it
        // succeeds.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
        // Zero means no answer yet; success records 200, an error records its HTTP status, and the
        // deleted clip must answer 404.
        int[] status = new int[1];
        Services.getSessionStore().add(new api.request.ClipRequest(clip.id, c -> status[0] = 200,
                e -> status[0] = e.networkResponse.statusCode, null));
        TestSupport.waitFor(() -> status[0] != 0);
        assertEquals(404, status[0]);
    }

    @Test
    public void aClipGoneAlreadyCountsAsDeletedAndAFailedDeleteShowsTheToast() {
        List<Clip> clips = ClipListTest.createClips(2, "twice");
        boolean[] gone = new boolean[1];
        // The first clip is deleted straight through the API, so the screen's own delete meets a
        // clip already gone and must still finish.
        Services.getSessionStore().add(new DeleteClipRequest(clips.get(0).id, v -> gone[0] = true, e -> { throw new AssertionError(e); }, null));
        TestSupport.waitFor(() -> gone[0]);
        MoreActivity activity = Robolectric.buildActivity(MoreActivity.class, Intents.moreIntent(clips.get(0))).setup().get();
        actionButton(activity).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);

        MoreActivity other = Robolectric.buildActivity(MoreActivity.class, Intents.moreIntent(clips.get(1))).setup().get();
        // With the API stopped, the second delete fails: the toast appears and the screen stays
        // open.
        server.api.stop();
        actionButton(other).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(other.getString(R.string.toast_delete_clip_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(!other.isFinishing());
    }
}
