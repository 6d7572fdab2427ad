/*
 * Tests FindShowsActivity's tabs and search, and the TagListActivity that a league opens, against
 * the test server. FindPeopleTest shares the static helpers: list finds the list inside a tab's
 * layout, tabs returns the row of tab buttons, names waits for a list to load and collects Tag
 * names, emptyText finds the try-again header, and search types into the search action. following
 * reads the user's followed tags from the server as raw JSON text, so the assertions check for ids
 * such as "show:kitchen-duel".
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import app.clip.Intents;
import app.clip.Services;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import model.Tag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Find shows by tab and by search, a league's teams, follow and unfollow. */
@RunWith(RobolectricTestRunner.class)
public class FindShowsTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    static ListView list(Activity activity, int layout) {
        return activity.findViewById(layout).findViewById(android.R.id.list);
    }

    static ViewGroup tabs(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.view_tab)).getChildAt(0);
    }

    /** The names of the tags a list shows once it has loaded. */
    static List<String> names(ListView list) {
        // Waits until the adapter holds more than the headers, so a list still loading is not read
        // as empty.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Tag) {
                names.add(((Tag) list.getAdapter().getItem(i)).name);
            }
        }
        return names;
    }

    static Tag item(ListView list, int position) {
        return (Tag) list.getAdapter().getItem(position);
    }

    /** The text of the empty-state header, once the list shows it. */
    static String emptyText(ListView list) {
        TextView[] text = new TextView[1];
        TestSupport.waitFor(() -> {
            // Scans only the header positions and stops at the first header with a text_try_again
            // view.
            for (int i = 0; i < list.getHeaderViewsCount() && text[0] == null; i++) {
                text[0] = list.getAdapter().getView(i, null, list).findViewById(R.id.text_try_again);
            }
            return text[0] != null;
        });
        return text[0].getText().toString();
    }

    static void search(Activity activity, String query) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.findItem(R.id.menu_search).expandActionView();
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery(query, false);
        // The query is set without submitting, then the looper moves one second on so the delayed
        // search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void click(ListView list, int position) {
        // Builds the row through the adapter and clicks it, passing the position as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static String following(String type) throws Exception {
        return TestSupport.api("GET", "/api/v3/profiles/" + Services.getUserSettings().getAccountId()
                + "/following/?types=" + type, null).toString();
    }

    @Test
    public void showsGenresLeaguesNetworksAndSearchAreFoundAndFollowed() throws Exception {
        TestSupport.signUp("finder");
        FindShowsActivity activity = Robolectric.buildActivity(FindShowsActivity.class).setup().get();
        ListView shows = list(activity, R.id.layout_list_shows);
        // names holds only Tags, so the header count is added to get the adapter position; with
        // one header and Kitchen Duel first, that is position 1.
        int kitchen = names(shows).indexOf("Kitchen Duel") + shows.getHeaderViewsCount();
        // Clicking a show row toggles following, and a second click undoes it.
        click(shows, kitchen);
        TestSupport.waitFor(() -> item(shows, kitchen).following);
        assertTrue(following("show").contains("show:kitchen-duel"));
        click(shows, kitchen);
        TestSupport.waitFor(() -> !item(shows, kitchen).following);
        assertFalse(following("show").contains("show:kitchen-duel"));

        // Tab 1 is genres, 2 is leagues and 3 is networks.
        tabs(activity).getChildAt(1).performClick();
        assertEquals(List.of("News", "Comedy", "Sports"), names(list(activity, R.id.layout_list_genres)));
        tabs(activity).getChildAt(3).performClick();
        assertEquals(List.of("NBX", "SportsOne", "InfoNet"), names(list(activity, R.id.layout_list_networks)));
        tabs(activity).getChildAt(2).performClick();
        ListView leagues = list(activity, R.id.layout_list_leagues);
        assertEquals(List.of("National Football League Example"), names(leagues));
        click(leagues, leagues.getHeaderViewsCount());
        // Clicking the league starts the tag list screen; that intent is used below, after the
        // search.
        Intent teams = shadowOf(activity).getNextStartedActivity();

        search(activity, "hawks");
        assertEquals(List.of("Harbor Hawks"), names(list(activity, R.id.layout_list_search)));
        activity.findViewById(R.id.text_ok).performClick();
        assertTrue(activity.isFinishing());

        // The league's screen: the league, then its teams, and a team search.
        TagListActivity league = Robolectric.buildActivity(TagListActivity.class, teams).setup().get();
        assertEquals("National Football League Example", league.getActionBar().getTitle().toString());
        ListView teamList = list(league, R.id.layout_list_tag);
        assertEquals(List.of("National Football League Example", "Harbor Hawks", "Valley Bears", "River Foxes"),
                names(teamList));
        // The league itself is the first name in the list, so headers + 2 is Valley Bears.
        int bears = teamList.getHeaderViewsCount() + 2;
        click(teamList, bears);
        TestSupport.waitFor(() -> item(teamList, bears).following);
        assertTrue(following("team").contains("team:valley-bears"));
        search(league, "fox");
        assertEquals(List.of("River Foxes"), names(list(league, R.id.layout_list_search)));
    }

    @Test
    public void aSearchWithoutMatchesAndAListThatCannotLoadSaySo() {
        TestSupport.signUp("nomatch");
        // A league tag built in the test opens the team screen directly, without going through
        // FindShows.
        Intent teams = Intents.tagListIntent(new Tag(20, "league:national-football", "National Football League Example",
                "league", false, new ArrayList<>(), null, null, "", 0, 0, 0));
        TagListActivity league = Robolectric.buildActivity(TagListActivity.class, teams).setup().get();
        search(league, "zebras");
        // A team search with no matches shows the refresh-teams text in the empty-state header.
        assertEquals(league.getString(R.string.alert_refresh_teams), emptyText(list(league, R.id.layout_list_search)));

        // With the API stopped, the shows list cannot load and its header says so.
        server.api.stop();
        FindShowsActivity activity = Robolectric.buildActivity(FindShowsActivity.class).setup().get();
        assertEquals(activity.getString(R.string.alert_unable_to_load), emptyText(list(activity, R.id.layout_list_shows)));
    }
}
