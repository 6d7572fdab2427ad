/*
 * Tests caption autocompletion for hashtags and mentions. A clip whose caption holds a hashtag is
 * posted straight to the server, so the server has a tag to suggest, and the signed-in user's own
 * name serves as the mention. Focusing the caption on the share screen starts
 * AutoCompleteActivity. The test builds that panel from the captured intent, types into it, picks
 * from the hashtag and people lists, and confirms. The panel's result is then handed back to the
 * share screen by hand, since Robolectric does not deliver it.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.clip.Services;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import model.Schedule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AutoCompleteTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** A clip with this caption, posted by the signed-in user straight to the server. */
    private static void postClip(Schedule schedule, String caption) throws Exception {
        // Times are in milliseconds: the segment is the last 60 s of the schedule's segment and
        // the clip its last 20 s.
        long end = schedule.segment.endTime;
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/v3/clips/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        // The request is authorised as the signed-in user, with the token the app holds.
        post.setRequestProperty("Authorization", "Bearer " + Services.getUserSettings().peekAuthToken());
        try (OutputStream out = post.getOutputStream()) {
            out.write(new JSONObject().put("schedule", schedule.id).put("segment_start_time", end - 60000)
                    .put("segment_end_time", end).put("start_time", end - 20000).put("end_time", end)
                    .put("caption", caption).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Anything but 201 Created fails here, before the screen is involved.
        assertEquals(201, post.getResponseCode());
    }

    /** Types at the end of the caption, then waits out the search delay and the server's answer. */
    private static void type(EditText edit, String text, View list) {
        edit.append(text);
        // The cursor moves to the end, so the fragment just typed ends at the cursor.
        edit.setSelection(edit.length());
        // Advances the main looper clock by 400 ms to pass the search delay; the wait then covers
        // the server's reply showing the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
    }

    private static void pickFirst(View container) {
        ListView list = container.findViewById(android.R.id.list);
        int first = list.getHeaderViewsCount();
        // The first item past the headers, passed as both the position and the id.
        list.performItemClick(list.getAdapter().getView(first, null, list), first, first);
    }

    @Test
    public void hashtagAndMentionSuggestionsCompleteTheCaption() throws Exception {
        TestSupport.signUp("gwen");
        Schedule schedule = ShareClipTest.recordedSchedule();
        postClip(schedule, "Best #goalline save");
        ShareClipActivity share = ShareClipTest.shareScreen(schedule).get();

        // Touching the caption opens the editor panel over the share screen.
        share.findViewById(R.id.edit_caption).requestFocus();
        Intent open = shadowOf(share).getNextStartedActivity();
        assertEquals(AutoCompleteActivity.class.getName(), open.getComponent().getClassName());
        AutoCompleteActivity panel = Robolectric.buildActivity(AutoCompleteActivity.class, open).setup().get();
        EditText edit = panel.findViewById(R.id.edit_text);
        View hashtags = panel.findViewById(R.id.layout_list_1);
        View people = panel.findViewById(R.id.layout_list_2);

        type(edit, "Wow #goa", hashtags);
        pickFirst(hashtags);
        // Picking replaces the typed "#goa" with the full tag followed by a space.
        assertEquals("Wow #goalline ", edit.getText().toString());
        assertEquals(View.GONE, hashtags.getVisibility());

        type(edit, "by @gw", people);
        pickFirst(people);
        // "@gw" completes to the user signed up as "gwen".
        assertEquals("Wow #goalline by @gwen ", edit.getText().toString());

        panel.findViewById(R.id.text_ok).performClick();
        // Idling 500 ms lets the panel finish and record its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Activity.RESULT_OK, shadowOf(panel).getResultCode());
        shadowOf(share).receiveResult(open, Activity.RESULT_OK, shadowOf(panel).getResultIntent());
        // Trimmed, because the caption keeps the trailing space left by the last completion.
        assertEquals("Wow #goalline by @gwen", ((EditText) share.findViewById(R.id.edit_caption)).getText().toString().trim());
    }
}
