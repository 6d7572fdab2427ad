/*
 * Opens SelectCoverActivity for a 10 s clip of the longest live schedule and taps one frame in the
 * vertical frame list. It then checks the share intent that the next button starts. The thumb time
 * sent on must follow from the tapped position, while the schedule and clip bounds pass through
 * unchanged.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.clip.Intents;

import model.Schedule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SelectCoverTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void tappedFrameBecomesTheCoverHandedToTheShareScreen() {
        Schedule schedule = SelectSegmentTest.liveSchedule();
        // A 10 000 ms clip means 10 frames; the segment handed in is the first 60 s of the
        // schedule.
        long clipStart = schedule.startTime, clipEnd = clipStart + 10000;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCoverActivity.class)
                .putExtra(Intents.EXTRA_SCHEDULE, schedule)
                .putExtra(Intents.EXTRA_SEGMENT_START, schedule.startTime)
                .putExtra(Intents.EXTRA_SEGMENT_END, schedule.startTime + 60000)
                .putExtra(Intents.EXTRA_CLIP_START, clipStart)
                .putExtra(Intents.EXTRA_CLIP_END, clipEnd);
        SelectCoverActivity activity = Robolectric.buildActivity(SelectCoverActivity.class, intent).setup().get();
        ListView coverflow = activity.findViewById(android.R.id.list);

        // One frame a second of the clip, between a header and a footer that centre them.
        TestSupport.waitFor(() -> coverflow.getAdapter() != null && coverflow.getChildCount() > 2);
        // The 10 frame rows plus the header and footer rows give 12 adapter positions, with frames
        // at 1 to 10.
        assertEquals(10 + 2, coverflow.getAdapter().getCount());
        // The lowest frame on screen below the first, the one highlighted at the start.
        View frame = null;
        int position = 0;
        // Keeps the last child whose position is 2 to 10, which skips the header, the footer and
        // the first frame.
        for (int i = 0; i < coverflow.getChildCount(); i++) {
            int p = coverflow.getPositionForView(coverflow.getChildAt(i));
            if (p > 1 && p <= 10) {
                frame = coverflow.getChildAt(i);
                position = p;
            }
        }
        coverflow.performItemClick(frame, position, position);
        TestSupport.waitFor(() -> true);

        activity.findViewById(R.id.text_next).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareClipActivity.class.getName(), share.getComponent().getClassName());
        // Frames start 750 ms into the clip, a second apart.
        assertEquals(clipStart + 750 + (position - 1) * 1000L, share.getLongExtra(Intents.EXTRA_THUMB_TIME, -1));
        assertEquals(clipStart, share.getLongExtra(Intents.EXTRA_CLIP_START, -1));
        assertEquals(clipEnd, share.getLongExtra(Intents.EXTRA_CLIP_END, -1));
        assertEquals(schedule.id, ((Schedule) share.getParcelableExtra(Intents.EXTRA_SCHEDULE)).id);
    }
}
