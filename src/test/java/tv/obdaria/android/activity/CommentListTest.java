/*
 * Checks CommentListActivity against the test server: a clip with 25 comments loads a first page
 * of the newest 20 and then the older 5 above them, and a posted comment updates the list, the
 * title, the server's count and the clip cell's comment link. Typing a # or @ word shows a
 * suggestion panel whose pick completes the word, and load and post failures show their messages.
 * setUp signs up "talker" and makes a clip captioned with #sports; those two words are what the
 * suggestion test expects to be offered.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import api.request.ClipCommentRequest;

import app.clip.Intents;
import app.clip.Services;

import java.time.Duration;

import model.Clip;
import model.Comment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Job: comments (a clip cell's comment link): list paged upward, post with suggestions, counts updated. */
@RunWith(RobolectricTestRunner.class)
public class CommentListTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * A clip made fresh in setUp for every test.
     */
    private Clip clip;

    @Before
    public void setUp() {
        TestSupport.signUp("talker");
        clip = ClipListTest.createClip("talk about #sports");
    }

    private static String title(CommentListActivity activity, int count) {
        // count both picks the plural form and fills its placeholder.
        return activity.getResources().getQuantityString(R.plurals.label_comments_count, count, count);
    }

    /** The comment text a row shows, counted from the top (a negative position counts from the bottom). */
    private static String row(ListView list, int position) {
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A negative position is added to the row count: with 20 rows, -1 becomes 19, the last
        // row.
        return ((Comment) rows.getItem(position < 0 ? rows.getCount() + position : position)).text;
    }

    private static void type(EditText input, String text) {
        input.setText(text);
        // Puts the cursor after the text, as typing would leave it.
        input.setSelection(text.length(), text.length());
    }

    @Test
    public void commentsPageUpwardAndAPostedOneCountsEverywhere() {
        // A one-element array, so the success lambda can increment it.
        int[] posted = new int[1];
        for (int i = 0; i < 25; i++) {
            Services.getSessionStore().add(new ClipCommentRequest(clip.id, "comment " + i, c -> posted[0]++,
                    e -> { throw new AssertionError(e); }, null));
            // Settles after each request; the row checks below expect comment i to be the i-th
            // posted.
            TestSupport.waitFor(() -> true);
        }
        TestSupport.waitFor(() -> posted[0] == 25);
        ClipListActivity clipList = Robolectric.buildActivity(ClipListActivity.class,
                Intents.clipListByClipIntent(clip)).setup().get();
        // The count 25 picks the plural form and the string "25" fills its placeholder.
        String seeAll = clipList.getResources().getQuantityString(R.plurals.label_comments_see, 25, "25");
        // The clip cell's link text is read from a freshly laid-out list until the loaded count
        // shows.
        TestSupport.waitFor(() -> seeAll.equals(((TextView) ClipListTest.list(clipList).findViewById(R.id.text_comment)).getText().toString()));

        // The cell's comment link opens the comments with the clip as the cell has it.
        clipList.findViewById(R.id.text_comment).performClick();
        Intent open = shadowOf(clipList).getNextStartedActivity();
        // The default is true, so this passes only if the extra is present and false: the link
        // opens comments without edit mode.
        assertTrue(!open.getBooleanExtra(Intents.EXTRA_EDIT, true));
        CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class, open).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // The first page holds 20 of the 25 comments, which are the newest: comment 5 through
        // comment 24.
        TestSupport.waitFor(() -> ClipListTest.clipCount(list) == 20);
        assertEquals(title(activity, 25), activity.getActionBar().getTitle());
        // The first page holds the newest comments, oldest at the top and the newest last.
        assertEquals("comment 5", row(list, 0));
        assertEquals("comment 24", row(list, -1));
        // Reaching the top row loads the older page above.
        ClipListTest.list(activity).setSelection(0);
        // Selecting row 0 and laying out again makes the top row visible, which is expected to
        // load the 5 older comments: 20 + 5 = 25.
        ClipListTest.list(activity);
        TestSupport.waitFor(() -> ClipListTest.clipCount(list) == 25);
        assertEquals("comment 0", row(list, 0));
        assertEquals("comment 24", row(list, -1));

        // Posting: the button waits for text; the comment goes to the server and the counts follow.
        View post = activity.findViewById(R.id.button_post);
        EditText input = activity.findViewById(R.id.edit_comment);
        // The button starts disabled because the input is empty.
        assertTrue(!post.isEnabled());
        // The text is posted as typed; "#spo" is not completed here.
        type(input, "nice #spo");
        assertTrue(post.isEnabled());
        post.performClick();
        // The new comment is added as the 26th row, at the bottom.
        TestSupport.waitFor(() -> ClipListTest.clipCount(list) == 26);
        assertEquals("nice #spo", row(list, -1));
        assertEquals(title(activity, 26), activity.getActionBar().getTitle());
        // The input is cleared after a successful post.
        assertEquals(0, input.length());
        // A fresh copy from the server also counts 26.
        assertEquals(26, ClipListTest.fetchClip(clip.id).numComments);
        // Laying the clip list out again rebinds its cell, which should now show 26.
        ClipListTest.list(clipList);
        assertEquals(clipList.getResources().getQuantityString(R.plurals.label_comments_see, 26, "26"),
                ((TextView) clipList.findViewById(R.id.text_comment)).getText().toString());
    }

    /** Types the text, waits out the pause the search waits for, and picks the first suggestion. */
    private static void pickSuggestion(CommentListActivity activity, int panel, String typed, String expected) {
        EditText input = activity.findViewById(R.id.edit_comment);
        type(input, typed);
        // Advances the main looper's clock by one second, past the pause the suggestion search
        // waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View suggestions = activity.findViewById(panel);
        TestSupport.waitFor(suggestions::isShown);
        ListView list = suggestions.findViewById(android.R.id.list);
        // The position after the header rows is the first suggestion.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(expected, input.getText().toString());
        // A pick adds a trailing space after the completed word and hides the panel.
        assertEquals(View.GONE, suggestions.getVisibility());
    }

    @Test
    public void hashtagAndMentionSuggestionsCompleteTheWord() {
        CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class,
                Intents.commentListIntent(clip, true)).setup().get();
        // Opening with the edit flag true puts the focus in the comment input.
        assertTrue(activity.findViewById(R.id.edit_comment).hasFocus());
        // layout_list_1 completes "#spo" from the clip's #sports caption, and layout_list_2
        // completes "@tal" to the signed-up user.
        pickSuggestion(activity, R.id.layout_list_1, "go #spo", "go #sports ");
        pickSuggestion(activity, R.id.layout_list_2, "go #sports with @tal", "go #sports with @talker ");
    }

    @Test
    public void loadAndPostFailuresShowTheirMessages() {
        CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class,
                Intents.commentListIntent(clip, true)).setup().get();
        // With the server up and no comments on the clip, the try-again view shows
        // alert_refresh_comments rather than the load-failure text.
        TestSupport.waitFor(() -> activity.findViewById(R.id.text_try_again) != null && activity.findViewById(R.id.text_try_again).isShown());
        assertEquals(activity.getString(R.string.alert_refresh_comments),
                ((TextView) activity.findViewById(R.id.text_try_again)).getText().toString());

        // Stopped before the second activity is built, so both its load and its post fail.
        server.api.stop();
        CommentListActivity offline = Robolectric.buildActivity(CommentListActivity.class,
                Intents.commentListIntent(clip, true)).setup().get();
        TestSupport.waitFor(() -> offline.findViewById(R.id.text_try_again) != null && offline.findViewById(R.id.text_try_again).isShown());
        assertEquals(offline.getString(R.string.alert_unable_to_load),
                ((TextView) offline.findViewById(R.id.text_try_again)).getText().toString());
        EditText input = offline.findViewById(R.id.edit_comment);
        type(input, "hello");
        View post = offline.findViewById(R.id.button_post);
        post.performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(offline.getString(R.string.toast_comment_failed), ShadowToast.getTextOfLatestToast());
        // After a failed post the button is enabled again and the text is kept, so the user can
        // retry.
        assertTrue(post.isEnabled());
        assertEquals("hello", input.getText().toString());
    }
}
