/*
 * Runs Robolectric tests of the segment picker. It lists one row per 30 s clip of a live schedule,
 * loads the earlier show on demand and opens the trimmer for a chosen row. It also marks a
 * bookmarked moment and shows a toast when the server cannot be reached. liveSchedule is also used
 * by ShareClipTest to find a recorded schedule. segmentList gives the list a fixed layout so that
 * rows get views.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.api.BookmarkStore;
import app.clip.Intents;

import java.time.Duration;
import java.util.List;

import model.Schedule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.fragment.ScheduleTabTest;
import tv.obdaria.android.view.RefreshingListView;

@RunWith(RobolectricTestRunner.class)
public class SelectSegmentTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** The live schedule that has run longest, as the schedule list fetches it. */
    static Schedule liveSchedule() {
        // The list must not be empty, or get(0) throws.
        List<Schedule> live = TestSupport.liveSchedules();
        Schedule longest = live.get(0);
        for (Schedule s : live) {
            // Because the comparison is strict, a tie keeps the earlier schedule in the list.
            if (s.segment.endTime - s.startTime > longest.segment.endTime - longest.startTime) {
                longest = s;
            }
        }
        return longest;
    }

    /**
     * Lays the list out at exactly 480 by 4000 pixels, since nothing else lays it out under
     * Robolectric. It is called again after each change so that new rows get child views, and it
     * returns the same list.
     */
    static ListView segmentList(SelectSegmentActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    @Test
    public void liveSegmentsListedAndEarlierShowLoadedOnDemand() {
        Schedule schedule = liveSchedule();
        // Gives one row per started 30 s clip; dividing by 30000.0 keeps the fraction, so a
        // segment of 95 000 ms gives ceil(3.17) = 4 rows.
        int clipRows = (int) Math.ceil((schedule.segment.endTime - schedule.startTime) / 30000.0);
        SelectSegmentActivity activity = Robolectric.buildActivity(SelectSegmentActivity.class,
                Intents.selectSegmentIntent(schedule, "America/New_York", null)).setup().get();

        ListView list = activity.findViewById(android.R.id.list);
        // One row per 30 s clip, newest first, and a last row that opens the previous show.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
        // Header views are left out of the count; the extra row is the one that opens the previous
        // show.
        assertEquals(clipRows + 1, list.getAdapter().getCount() - list.getHeaderViewsCount());

        // This index counts the header views; it points to the previous-show row.
        int last = list.getAdapter().getCount() - 1;
        segmentList(activity);
        // A pull to refresh still running when the earlier show is asked for ends with it.
        ScheduleTabTest.pull((RefreshingListView) list);
        // The position and the id passed in are both the adapter index.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        // The earlier show arrives from the server and is swapped in behind an animation.
        for (int i = 0; i < 50 && list.getAdapter().getCount() - list.getHeaderViewsCount() == clipRows + 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            segmentList(activity);
            TestSupport.waitFor(() -> true);
        }
        // The previous show is a whole slot: its rows plus the "next show" row at the top.
        assertNotEquals(clipRows + 1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        // The progress row is hidden once both the refresh and the load have ended.
        assertEquals(View.GONE, list.findViewById(R.id.progress).getVisibility());

        // Choosing a clip row opens the trimmer with the schedule and the row's index.
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditClipActivity.class.getName(), edit.getComponent().getClassName());
        Schedule earlier = edit.getParcelableExtra(Intents.EXTRA_SCHEDULE);
        // The started intent carries the earlier show, whose id on the test server is 10 below the
        // live schedule's id.
        assertEquals(schedule.id - 10, earlier.id);
        assertTrue(edit.getIntExtra(Intents.EXTRA_COUNT, 0) > 0);
    }

    @Test
    public void bookmarkOpensTheShowWithItsMomentMarked() {
        Schedule schedule = liveSchedule();
        int clipRows = (int) Math.ceil((schedule.segment.endTime - schedule.startTime) / 30000.0);
        // The marked time is 30 s after the show's start.
        long marked = schedule.startTime + 30000;
        SelectSegmentActivity activity = Robolectric.buildActivity(SelectSegmentActivity.class,
                Intents.segmentSelectionIntent(new BookmarkStore.Bookmark(schedule, "America/New_York", null, marked)))
                .setup().get();

        ListView list = activity.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
        // Only the bookmarked show: no row for the one before it.
        assertEquals(clipRows, list.getAdapter().getCount() - list.getHeaderViewsCount());
        int markedRows = 0;
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.view_icon).getVisibility() == View.VISIBLE) {
                markedRows++;
                // Casting to Long and then to long selects the assertEquals(long, long) overload
                // rather than comparing objects.
                assertEquals(marked, (long) (Long) list.getAdapter().getItem(i));
            }
        }
        // Exactly one row carries the visible marker icon.
        assertEquals(1, markedRows);
    }

    @Test
    public void serverUnreachableShowsTheLoadError() {
        Schedule live = liveSchedule();
        // The server is stopped before the activity is built, so the first fetch fails.
        server.api.stop();
        Robolectric.buildActivity(SelectSegmentActivity.class,
                Intents.selectSegmentIntent(live, "America/New_York", null)).setup();
        // The test waits for any toast, then checks that its text is toast_load_show_failed.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.toast_load_show_failed), ShadowToast.getTextOfLatestToast());
    }

}
