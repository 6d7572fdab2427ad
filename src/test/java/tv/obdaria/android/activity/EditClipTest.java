/*
 * Drives EditClipActivity the way the segment list starts it, on the oldest clip row of a live
 * schedule. One test waits for server-rendered thumbnails in the ClipTrimmer strip and drags its
 * handles, then reads the resulting times back through the four extras that Next passes to
 * SelectCoverActivity. The other checks that cancelling finishes both the editor and the segment
 * list under it, while still returning an OK result with index 0.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.clip.Intents;

import model.Schedule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.view.ClipTrimmer;

@RunWith(RobolectricTestRunner.class)
public class EditClipTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** EditClipActivity as the segment list starts it, on the oldest clip row of the schedule. */
    static EditClipActivity editClip(Schedule schedule) {
        // Counts 30-second rows from schedule start to segment end, rounded up: a span of 95000 ms
        // gives ceil(3.17) = 4.
        int count = (int) Math.ceil((schedule.segment.endTime - schedule.startTime) / 30000.0);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), EditClipActivity.class)
                .putExtra(Intents.EXTRA_SCHEDULE, schedule)
                .putExtra(Intents.EXTRA_INDEX, 0)
                .putExtra(Intents.EXTRA_COUNT, count);
        return Robolectric.buildActivity(EditClipActivity.class, intent).setup().get();
    }

    private static void drag(View target, View from, float dx) {
        // Touches the handle at its horizontal middle, 2 pixels above its bottom, then moves
        // halfway, moves to the full dx and lifts, spread over 150 ms.
        float x = from.getLeft() + from.getWidth() / 2f, y = from.getBottom() - 2;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + dx, y, 0));
        TestSupport.waitFor(() -> true);
    }

    private static long[] coverExtras(EditClipActivity activity) {
        // Each call presses Next and takes the started intent, so the checks below read the
        // trimmer's times as they stand at that moment.
        activity.findViewById(R.id.text_next).performClick();
        Intent cover = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCoverActivity.class.getName(), cover.getComponent().getClassName());
        // The defaults of -1 make a missing extra fail the differences checked below.
        return new long[] {cover.getLongExtra(Intents.EXTRA_SEGMENT_START, -1), cover.getLongExtra(Intents.EXTRA_SEGMENT_END, -1),
                cover.getLongExtra(Intents.EXTRA_CLIP_START, -1), cover.getLongExtra(Intents.EXTRA_CLIP_END, -1)};
    }

    @Test
    public void handlesTrimWithinTheLimitsOverThumbnailsFromTheServer() {
        Schedule schedule = SelectSegmentTest.liveSchedule();
        EditClipActivity activity = editClip(schedule);
        View video = activity.findViewById(R.id.view_video);
        ClipTrimmer trimmer = activity.findViewById(R.id.view_trimmer);

        // The strip fills with frames the server renders at half the video's width.
        TestSupport.waitFor(() -> {
            for (int i = 0; i < trimmer.getChildCount(); i++) {
                View child = trimmer.getChildAt(i);
                if (child instanceof ClipTrimmer.AnimatingImageView && ((ImageView) child).getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap().getWidth() == video.getWidth() / 2) {
                    return true;
                }
            }
            return false;
        });

        assertTrue(video.getWidth() > 0);
        long[] before = coverExtras(activity);
        // Before any drag, the clip spans 30 s inside a 60 s segment.
        assertEquals(30000, before[3] - before[2]);
        assertEquals(60000, before[1] - before[0]);

        // Dragging the end handle far right stops at the segment's end and keeps the clip at 30 s.
        drag(trimmer, trimmer.findViewById(R.id.clip_trimmer_handle_right), 1000);
        long[] later = coverExtras(activity);
        // The drag is far past the right edge, so the clip end clamps to the segment end and the
        // start moves along, keeping the 30 s.
        assertEquals(before[1], later[3]);
        assertEquals(30000, later[3] - later[2]);

        // Dragging the start handle past the end leaves the shortest clip, 5 s.
        drag(trimmer, trimmer.findViewById(R.id.clip_trimmer_handle_left), 1000);
        long[] shortest = coverExtras(activity);
        assertEquals(5000, shortest[3] - shortest[2]);
        // The start may move forward but never backward.
        assertTrue(shortest[2] >= later[2]);
    }

    @Test
    public void cancelClosesEveryScreenOfTheClipFlow() {
        Schedule schedule = SelectSegmentTest.liveSchedule();
        SelectSegmentActivity segments = Robolectric.buildActivity(SelectSegmentActivity.class,
                Intents.selectSegmentIntent(schedule, "America/New_York", null)).setup().get();
        EditClipActivity edit = editClip(schedule);

        shadowOf(edit).clickMenuItem(R.id.menu_cancel);
        TestSupport.waitFor(() -> edit.isFinishing() && segments.isFinishing());
        // The trimmer still reports its clip to the list it came from.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result carries the row index 0 the editor was started with.
        assertEquals(0, shadowOf(edit).getResultIntent().getIntExtra(Intents.EXTRA_INDEX, -1));
    }
}
