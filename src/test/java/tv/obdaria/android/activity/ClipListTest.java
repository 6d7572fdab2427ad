/*
 * Runs ClipListActivity under Robolectric against the test server from the Server rule, and checks
 * each way a clip list can be opened: the feed with paging, a once-a-minute poll and a popular
 * tab; lists by hashtag, program, discover entry, clip id and clip, with pull to refresh; a tag
 * list with the show header and follow button; and the no-data text. The static helpers queue
 * requests on the session store and block in TestSupport.waitFor until their callbacks arrive, and
 * the other test classes reuse them. Rows exist, and getFirstVisiblePosition means something, only
 * after list() has measured and laid out the ListView.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import api.request.CreateClipRequest;
import api.request.ClipRequest;

import app.clip.Intents;
import app.clip.Services;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.Clip;
import model.Discover;
import model.Schedule;
import model.Tag;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.view.RefreshingListView;
import tv.obdaria.android.view.RkTabView;

/** Job: clip lists (ClipListActivity) by tag, hashtag, program, discover entry, clip id, and the feed. */
@RunWith(RobolectricTestRunner.class)
public class ClipListTest {
    /**
     * Each test gets a server whose api the tests stop to make later requests fail.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** Creates clips of the signed-in user on the longest-running live schedule, as the share screen does. */
    public static List<Clip> createClips(int count, String caption) {
        // Delegates to SelectSegmentTest.liveSchedule, so clips from both classes land on the same
        // pick of schedule.
        return createClips(SelectSegmentTest.liveSchedule(), count, caption);
    }

    /** Creates clips of the signed-in user on the given schedule, as the share screen does. */
    public static List<Clip> createClips(Schedule schedule, int count, String caption) {
        // Every clip time is an offset back from one second before the segment's end, so it stays
        // inside the segment; with endTime 100000, end is 99000 and the offsets give 79000, 94000
        // and 89000 for clip 0.
        long end = schedule.segment.endTime - 1000;
        List<Clip> made = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Requests are queued without waiting for each other; successes append to made, and an
            // error throws AssertionError from the callback; the fourth time drops by one
            // millisecond per clip, so clip 1 gets 78999.
            Services.getSessionStore().add(new CreateClipRequest(schedule.id, schedule.startTime, end, end - 20000 - i,
                    end - 5000, end - 10000, caption, null, false, made::add, e -> { throw new AssertionError(e); }, null));
        }
        // Blocks until every callback has arrived; with count 0 the condition already holds and an
        // empty list comes back.
        TestSupport.waitFor(() -> made.size() == count);
        return made;
    }

    /** The longest-running live schedule, as the schedule tab lists it. */
    public static Schedule liveSchedule() {
        return SelectSegmentTest.liveSchedule();
    }

    public static Clip createClip(String caption) {
        // get(0) relies on createClips returning exactly the one clip asked for.
        return createClips(1, caption).get(0);
    }

    /** The list laid out on a phone-sized screen, as a user sees it. */
    public static ListView list(android.app.Activity activity) {
        // Measures at exactly 480 by 800 and lays out at that size, so the list builds child rows
        // the way a phone screen would; the same ListView instance is returned.
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    public static int clipCount(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // The count comes from the wrapped clip adapter, so header and footer rows are left out;
        // the cast needs the list to have headers or footers, because ListView wraps its adapter
        // only then.
        return ((HeaderViewListAdapter) adapter).getWrappedAdapter().getCount();
    }

    /** Binds the last clip row, as scrolling to the bottom does. */
    private static void scrollToEnd(ListView list) {
        // Asks the clip adapter for a view of its last position directly, without scrolling; the
        // feed test expects this bind to load the next page.
        ListAdapter clips = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        clips.getView(clips.getCount() - 1, null, list);
    }

    private static void pullToRefresh(RefreshingListView list) {
        // All events share time t; a down at y 10 is followed by seven moves at 20, 120, …, 620,
        // each with a fresh measure and layout so the pulled header is laid out again, and then an
        // up at 620, a drag of 610 pixels.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 620; y += 100) {
            list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 620, 0));
    }

    @Before
    public void setUp() {
        // A fresh user for each test, so clips made here belong to it.
        TestSupport.signUp("lister");
    }

    @Test
    public void feedPagesPollsForNewClipsAndSwitchesToPopular() {
        // Twenty-five clips are more than the first page of 20 the test expects, so the remaining
        // 5 must come from paging.
        createClips(25, "feed");
        ClipListActivity activity = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByDiscoverIntent(new Discover("New clips", null, null))).setup().get();
        assertEquals("New clips", activity.getActionBar().getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        // The first page is expected to hold 20 of the 25 clips.
        TestSupport.waitFor(() -> clipCount(list) == 20);
        scrollToEnd(list);
        // Binding the last row is expected to fetch the remaining 5.
        TestSupport.waitFor(() -> clipCount(list) == 25);

        // Three more clips: the minute's poll finds them and offers to scroll up to them.
        list(activity).setSelection(6);
        // The second layout applies the selection, so the first visible position is 6 before the
        // poll runs.
        list(activity);
        createClips(3, "later");
        // Advances the main looper's clock past one minute, so the scheduled poll runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // 25 loaded plus the 3 "later" clips gives 28.
        TestSupport.waitFor(() -> clipCount(list) == 28);
        TestSupport.waitFor(() -> true);
        // The new-clips button is taken as the last child of the FeedClipListFragment's root view,
        // so changing the child order of that layout breaks this lookup.
        ViewGroup root = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("FeedClipListFragment").getView();
        TextView button = (TextView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The count in the button text is the 3 clips made after the list loaded.
        assertEquals(activity.getString(R.string.button_new_clips_count, 3), button.getText().toString());
        button.performClick();
        // Clicking the button is expected to bring the list back to its first row.
        assertEquals(0, list(activity).getFirstVisiblePosition());

        // The popular tab loads its own list.
        ViewGroup tabs = null;
        // Builds rows from the adapter until one is an RkTabView; its first child holds the tabs,
        // and index 1 is the second tab.
        for (int i = 0; i < list.getAdapter().getCount() && tabs == null; i++) {
            View row = list.getAdapter().getView(i, null, list);
            tabs = row instanceof RkTabView ? (ViewGroup) ((RkTabView) row).getChildAt(0) : null;
        }
        tabs.getChildAt(1).performClick();
        // The second tab loads its own first page of 20, out of the 28 clips.
        TestSupport.waitFor(() -> clipCount(list) == 20);
        // The clicked tab is labelled with the second entry of array_tab_tabbed_clips.
        assertEquals(activity.getResources().getStringArray(R.array.array_tab_tabbed_clips)[1],
                ((TextView) tabs.getChildAt(1)).getText().toString());
    }

    @Test
    public void theFeedKeepsItsEditFeedActionWhenRecreated() {
        ActivityController<ClipListActivity> controller = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByDiscoverIntent(new Discover("New clips", null, null))).setup();
        assertTrue(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.menu_edit_feed).isVisible());

        // Recreating rebuilds the options menu, so the item must still exist (assertNotNull)
        // before its visibility is checked.
        controller.recreate();
        MenuItem edit = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.menu_edit_feed);
        assertNotNull(edit);
        assertTrue(edit.isVisible());
    }

    @Test
    public void listsByHashtagProgramDiscoverAndIdShowTheirClipsAndRefresh() {
        // One pick of the live schedule for all three: the stand-in's slots move with the clock.
        Schedule live = liveSchedule();
        // Two clips carry #mytag and one does not, and all three share one schedule, so the
        // program list holds 3 and the hashtag lists hold 2.
        Clip first = createClips(live, 2, "hello #mytag").get(0);
        createClips(live, 1, "other");
        Tag show = first.schedule.details.show;
        Intent[] intents = {
                Intents.clipListByHashtagIntent("mytag"),
                Intents.clipListByProgramIntent(first.schedule.details),
                Intents.clipListByDiscoverIntent(new Discover(show.name, "/api/v3/clips/?hashtag=mytag", null)),
                Intents.clipListByIdIntent(first.id),
                Intents.clipListByClipIntent(first),
        };
        // The counts line up with the intents by index: hashtag 2, program 3, discover query by
        // hashtag 2, id 1, clip 1.
        int[] expected = {2, 3, 2, 1, 1};
        for (int i = 0; i < intents.length; i++) {
            ClipListActivity activity = Robolectric.buildActivity(ClipListActivity.class, intents[i]).setup().get();
            ListView list = activity.findViewById(android.R.id.list);
            // Waits for the first rows and then settles once more, so a second page or a late
            // update would show in the count; the intent's toString labels a failing case.
            TestSupport.waitFor(() -> clipCount(list) > 0);
            TestSupport.waitFor(() -> true);
            assertEquals(intents[i].toString(), expected[i], clipCount(list));
        }

        // Pull to refresh reloads the hashtag list with a clip made since.
        ClipListActivity activity = Robolectric.buildActivity(ClipListActivity.class, intents[0]).setup().get();
        // The same list view cast to RefreshingListView, so pullToRefresh can drive it.
        RefreshingListView list = activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> clipCount(list) == 2);
        // This third #mytag clip appears only after a reload, which takes the count from 2 to 3.
        createClip("again #mytag");
        pullToRefresh((RefreshingListView) list(activity));
        TestSupport.waitFor(() -> clipCount(list) == 3);
    }

    @Test
    public void tagListShowsTheShowHeaderAndFollowsIt() {
        Clip clip = createClip("tagged");
        Tag show = clip.schedule.details.show;
        ClipListActivity activity = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByTagIntent(show)).setup().get();
        // A tag list is titled with label_show, not with the show's name; the name goes in the
        // header.
        assertEquals(activity.getString(R.string.label_show), activity.getActionBar().getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> clipCount(list) == 1);
        assertEquals(show.name, ((TextView) activity.findViewById(R.id.text_name)).getText().toString());
        TextView follow = activity.findViewById(R.id.text_follow);
        assertEquals(activity.getString(R.string.button_follow), follow.getText().toString());

        // The button text changes at once, before the server answers, as the assertion on the next
        // line requires.
        follow.performClick();
        assertEquals(activity.getString(R.string.button_following), follow.getText().toString());
        // The server has the show followed: a fresh copy of the clip says so.
        TestSupport.waitFor(() -> fetchClip(clip.id).schedule.details.show.following);

        // Unfollowing while the server is unreachable shows the toast and turns the button back.
        server.api.stop();
        follow.performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The failure toast names the show, and the button goes back to "following" because the
        // unfollow did not take.
        assertEquals(activity.getString(R.string.toast_unfollow_failed, show.name), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.button_following), follow.getText().toString());
    }

    public static Clip fetchClip(String id) {
        // Same pattern as createClips: the result is collected into a list and waited for; when
        // called from inside a waitFor condition, each poll sends a new request.
        List<Clip> got = new ArrayList<>();
        Services.getSessionStore().add(new ClipRequest(id, got::add, e -> { throw new AssertionError(e); }, null));
        TestSupport.waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void unknownClipAndUnreachableServerShowTheNoDataText() {
        // Asks for a clip by an id that the test expects no clip to have.
        ClipListActivity unknown = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByIdIntent("999")).setup().get();
        // The try-again view is looked up again on each poll, because it is not in the view tree
        // until the load fails.
        TestSupport.waitFor(() -> unknown.findViewById(R.id.text_try_again) != null);
        assertEquals(unknown.getString(R.string.alert_unable_to_load),
                ((TextView) unknown.findViewById(R.id.text_try_again)).getText().toString());

        // Stopped before the feed is built, so its very first load fails; the view must also be
        // shown, not just present.
        server.api.stop();
        ClipListActivity feed = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByDiscoverIntent(new Discover("New clips", null, null))).setup().get();
        TestSupport.waitFor(() -> feed.findViewById(R.id.text_try_again) != null
                && feed.findViewById(R.id.text_try_again).isShown());
        assertEquals(feed.getString(R.string.alert_unable_to_load),
                ((TextView) feed.findViewById(R.id.text_try_again)).getText().toString());
    }
}
