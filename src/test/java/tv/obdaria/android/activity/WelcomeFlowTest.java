package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import app.clip.Services;

import java.time.Duration;

import model.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;
import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Issue 11 job 1: the welcome flow, from the welcome screen to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {
    private ApiServer server;

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUserFollowsAShowFoundBySearchAndFinishesTheWelcomeFlow() throws Exception {
        TestSupport.signUp("welcomer");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.text_select).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(IntroFollowShowsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        IntroFollowShowsActivity intro = Robolectric.buildActivity(IntroFollowShowsActivity.class, next).setup().get();
        ListView list = intro.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 1 && intro.findViewById(R.id.text_done).isEnabled());

        // Done with nothing followed: the code's alert, and no move on.
        intro.findViewById(R.id.text_done).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.text_message);
        assertEquals(intro.getString(R.string.alert_select_one_genre), message.getText().toString());
        assertEquals(null, shadowOf(intro).getNextStartedActivity());

        // Search for a show and follow it; it then shows in the followed section of the genre list.
        Menu menu = shadowOf(intro).getOptionsMenu();
        menu.findItem(R.id.menu_search).expandActionView();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.layout_list_2).getVisibility());
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("kitchen", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView results = intro.findViewById(R.id.layout_list_2).findViewById(android.R.id.list);
        TestSupport.waitFor(() -> results.getAdapter().getCount() > results.getHeaderViewsCount());
        int first = results.getHeaderViewsCount();
        Tag show = (Tag) results.getAdapter().getItem(first);
        assertEquals("Kitchen Duel", show.name);
        results.performItemClick(results.getAdapter().getView(first, null, results), first, first);
        TestSupport.waitFor(() -> ((Tag) results.getAdapter().getItem(first)).following);
        intro.findViewById(R.id.text_ok).performClick();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.text_done).getVisibility());
        assertEquals(show, list.getAdapter().getItem(list.getHeaderViewsCount() + 1));

        intro.findViewById(R.id.text_done).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        TestSupport.waitFor(() -> Services.getUserSettings().getAccountInfo().initialized);
        assertTrue(TestSupport.api("GET", "/api/v3/profiles/current/", null).getBoolean("welcome_flow_completed"));
        assertTrue(TestSupport.api("GET", "/api/v3/profiles/" + Services.getUserSettings().getAccountId()
                + "/following/?types=show", null).toString().contains(show.followId));
    }

    @Test
    public void genresThatCannotBeLoadedShowTheEmptyStateAndKeepDoneOff() {
        TestSupport.signUp("offline");
        server.stop();
        try {
            IntroFollowShowsActivity intro = Robolectric.buildActivity(IntroFollowShowsActivity.class).setup().get();
            TextView empty = intro.findViewById(R.id.text_try_again);
            TestSupport.waitFor(() -> empty.isShown());
            assertEquals(intro.getString(R.string.alert_unable_to_load), empty.getText().toString());
            assertFalse(intro.findViewById(R.id.text_done).isEnabled());
        } finally {
            server = TestSupport.startServer();
        }
    }
}
