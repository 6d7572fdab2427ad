/*
 * Signs up a user, opens WelcomeActivity and follows the intent it starts into
 * IntroFollowShowsActivity, using FindShowsTest's helpers to read and tap its lists. The main test
 * checks that Done will not move on while nothing is followed, and that a show followed from
 * search appears in the genre list. It then checks that finishing starts MainActivity and records
 * the finished welcome flow both locally and on the server. The second test stops the API first
 * and checks the empty state.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.clip.Services;

import model.Tag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** The welcome flow, from the welcome screen to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void newUserFollowsAShowFoundBySearchAndFinishesTheWelcomeFlow() throws Exception {
        TestSupport.signUp("welcomer");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.text_select).performClick();
        assertTrue(welcome.isFinishing());
        Intent next = shadowOf(welcome).getNextStartedActivity();
        IntroFollowShowsActivity intro = Robolectric.buildActivity(IntroFollowShowsActivity.class, next).setup().get();
        ListView genres = intro.findViewById(android.R.id.list);
        // The genre list comes from the server, and its first entry is News.
        assertEquals("News", FindShowsTest.names(genres).get(0));

        // Done with nothing followed: the code's alert, and no move on.
        intro.findViewById(R.id.text_done).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.text_message);
        assertEquals(intro.getString(R.string.alert_select_one_genre), message.getText().toString());
        // A null intent means the refused Done started no activity.
        assertNull(shadowOf(intro).getNextStartedActivity());

        // A show followed from the search shows in the followed section of the genre list.
        FindShowsTest.search(intro, "kitchen");
        ListView results = FindShowsTest.list(intro, R.id.layout_list_2);
        assertEquals("Kitchen Duel", FindShowsTest.names(results).get(0));
        // first skips the header views, so it is the adapter position of the first search result.
        int first = results.getHeaderViewsCount();
        FindShowsTest.click(results, first);
        // The follow goes over the network, so the test waits for the item's following flag before
        // leaving the search.
        TestSupport.waitFor(() -> FindShowsTest.item(results, first).following);
        // OK closes the search, after which Done is shown again.
        intro.findViewById(R.id.text_ok).performClick();
        assertTrue(intro.findViewById(R.id.text_done).isShown());
        // Position headers + 1 is the row just below the followed section's own header row, where
        // the followed show sits.
        Tag show = FindShowsTest.item(genres, genres.getHeaderViewsCount() + 1);
        assertEquals("Kitchen Duel", show.name);

        intro.findViewById(R.id.text_done).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // The local flag is set asynchronously after Done, so the test waits for it before it
        // checks the server profile and the follow list.
        TestSupport.waitFor(() -> Services.getUserSettings().getAccountInfo().initialized);
        assertTrue(TestSupport.api("GET", "/api/v3/profiles/current/", null).getBoolean("welcome_flow_completed"));
        assertTrue(FindShowsTest.following("show").contains(show.followId));
    }

    @Test
    public void genresThatCannotBeLoadedShowTheEmptyStateAndKeepDoneOff() {
        TestSupport.signUp("offline");
        // The API is stopped before the screen is built, so the very first load of genres fails.
        server.api.stop();
        IntroFollowShowsActivity intro = Robolectric.buildActivity(IntroFollowShowsActivity.class).setup().get();
        assertEquals(intro.getString(R.string.alert_unable_to_load),
                FindShowsTest.emptyText(intro.findViewById(android.R.id.list)));
        assertFalse(intro.findViewById(R.id.text_done).isEnabled());
    }
}
