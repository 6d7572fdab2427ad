/*
 * Tests the activity list screen against the test server rule. A second account follows the
 * signed-in user over and over so the server creates notifications. The screen is then built with
 * Robolectric, and its list is read through ClipListTest helpers. The first test pages from 20 to
 * 22 rows, pulls to refresh after one more follow, follows back from the top row, and checks that
 * tearing the screen down marks the newest notification read. The second stops the API server
 * after the first page and checks the message each failed request shows. The read and follow
 * checks query the server directly rather than the screen.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.clip.Intents;

import model.Notification;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.fragment.ScheduleTabTest;
import tv.obdaria.android.view.RefreshingListView;

/** Job: the activity list (ActivityListActivity). */
@RunWith(RobolectricTestRunner.class)
public class ActivityListTest {
    /**
     * Every test runs against this server; stopping server.api makes all later app requests fail.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The fan follows the signed-in user {@code times} times (unfollowing between): one notification each. */
    private static void follows(String token, String me, int times) throws Exception {
        // Each pass follows and then unfollows, so the next PATCH is a fresh follow and yields a
        // new notification rather than a no-op.
        for (int i = 0; i < times; i++) {
            TestSupport.apiAs(token, "PATCH", "/api/v3/profiles/current/following/", "[\"" + me + "\"]");
            TestSupport.apiAs(token, "POST", "/api/v3/profiles/current/following/unfollow/", "[\"" + me + "\"]");
        }
    }

    /** Whether the server holds the signed-in user's activity at this index (newest first) as read. */
    private static boolean read(int index) {
        try {
            JSONArray all = TestSupport.api("GET", "/api/v3/activity/?page_size=100", null).getJSONArray("results");
            // A negative index counts from the end, newest first: with 23 results, -1 reads entry
            // 22, the oldest.
            return all.getJSONObject(index < 0 ? all.length() + index : index).getBoolean("read");
        } catch (Exception e) {
            // Any request or JSON failure becomes a test failure instead of a false reading.
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the "following" flag from the fan's profile as seen by the signed-in user, which the
     * follow-back click should set.
     */
    private static boolean followingFan() {
        try {
            return TestSupport.api("GET", "/api/v3/profiles/username/fan/", null).getBoolean("following");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void notificationsPageRefreshFollowBackAndAreMarkedReadWhenSeen() throws Exception {
        TestSupport.signUp("star");
        String fan = FindPeopleTest.register("fan");
        // 22 follows is two more than the 20-row first page, so there is a second page to load.
        follows(fan, "star", 22);
        ActivityController<ActivityListActivity> controller =
                Robolectric.buildActivity(ActivityListActivity.class, Intents.activityListIntent()).setup();
        ListView list = ClipListTest.list(controller.get());
        ListAdapter rows = list.getAdapter();
        TestSupport.waitFor(() -> ClipListTest.clipCount(list) == 20);
        // Rows near the end load the next page.
        rows.getView(rows.getCount() - 1, null, list);
        TestSupport.waitFor(() -> ClipListTest.clipCount(list) == 22);

        // A new follow shows after a pull.
        int first = list.getHeaderViewsCount();
        // The first row past the headers; its id is remembered so the wait below can tell when the
        // refresh has replaced the top row.
        int newest = ((Notification) list.getItemAtPosition(first)).id;
        follows(fan, "star", 1);
        ScheduleTabTest.pull((RefreshingListView) list);
        TestSupport.waitFor(() -> ((Notification) list.getItemAtPosition(first)).id != newest);
        // After the pull the list holds 20 rows again, not 23: a refresh reloads only the first
        // page.
        assertEquals(20, ClipListTest.clipCount(list));

        // Follow back from the first row.
        assertEquals(3, ((Notification) list.getItemAtPosition(first)).activityType);
        ClipListTest.list(controller.get());
        // getChildAt counts only on-screen children, so the list position is offset by the first
        // visible position.
        list.getChildAt(first - list.getFirstVisiblePosition()).findViewById(R.id.button_follow).performClick();
        TestSupport.waitFor(ActivityListTest::followingFan);

        // Tearing the screen down sends the read update. After the refresh the list held only the
        // newest 20 of 23 notifications, so the oldest stays unread.
        controller.pause().stop().destroy();
        TestSupport.waitFor(() -> read(0));
        assertFalse(read(-1));
    }

    @Test
    public void failuresToPageFollowMarkReadAndLoadAreShown() throws Exception {
        TestSupport.signUp("star");
        // 21 follows leaves exactly one notification past the first page, so there is still a next
        // page to request once the server is down.
        follows(FindPeopleTest.register("fan"), "star", 21);
        ActivityController<ActivityListActivity> controller =
                Robolectric.buildActivity(ActivityListActivity.class, Intents.activityListIntent()).setup();
        ActivityListActivity activity = controller.get();
        ListView list = ClipListTest.list(activity);
        TestSupport.waitFor(() -> ClipListTest.clipCount(list) == 20);
        // The server stops only after the first page has arrived, so the list has rows but every
        // later request fails.
        server.api.stop();

        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        TestSupport.waitFor(() -> activity.getString(R.string.toast_load_activities_failed).equals(ShadowToast.getTextOfLatestToast()));
        list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(R.id.button_follow).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.toast_follow_failed, "fan").equals(ShadowToast.getTextOfLatestToast()));
        controller.pause().stop().destroy();
        // Destroying the screen still tries to mark the seen notifications read, and that request
        // fails too.
        TestSupport.waitFor(() -> activity.getString(R.string.toast_activity_update_failed).equals(ShadowToast.getTextOfLatestToast()));

        // A new screen with no server cannot load its first page, so it shows the try-again
        // message instead of rows.
        ActivityListActivity failed = Robolectric.buildActivity(ActivityListActivity.class, Intents.activityListIntent()).setup().get();
        TextView message = failed.findViewById(R.id.text_try_again);
        TestSupport.waitFor(() -> failed.getString(R.string.alert_unable_to_load).equals(message.getText().toString()));
    }
}
