/*
 * Exercises the follow screen against the test API server. setUp signs up a user, registers a
 * second user and makes the first follow that user and a show, so each of the two tabs has one
 * followed row. The first test unfollows the show from the Shows tab and the user from the People
 * tab, then reads the server's following lists to prove both are gone. The second stops the API
 * before the click, so the unfollow fails and the row must revert with a toast. List helpers come
 * from FindShowsTest and FindPeopleTest.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import model.Profile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** The shows and people one follows, in two tabs, unfollowed from a row. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Before
    public void setUp() throws Exception {
        // Order matters: the signed-up user is the one the later PATCH acts for, and the second
        // user must exist before it can be followed.
        TestSupport.signUp("alice");
        FindPeopleTest.register("bob");
        TestSupport.api("PATCH", "/api/v3/profiles/current/following/", "[\"bob\",\"show:evening-news\"]");
    }

    @Test
    public void followedShowsAndPeopleAreListedInTheirTabsAndUnfollowedFromARow() throws Exception {
        FollowActivity activity = Robolectric.buildActivity(FollowActivity.class).setup().get();
        ViewGroup tabs = FindShowsTest.tabs(activity);
        assertEquals("Shows", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("People", ((TextView) tabs.getChildAt(1)).getText().toString());

        ListView shows = FindShowsTest.list(activity, R.id.layout_list_1);
        // Positions count header views first, so the first real row sits at getHeaderViewsCount();
        // with one header it is position 1.
        int first = shows.getHeaderViewsCount();
        assertEquals("Evening News", FindShowsTest.names(shows).get(0));
        FindShowsTest.click(shows, first);
        // The unfollow is answered asynchronously, so waitFor polls until the row's following flag
        // turns false.
        TestSupport.waitFor(() -> !FindShowsTest.item(shows, first).following);

        tabs.getChildAt(1).performClick();
        assertFalse(activity.findViewById(R.id.layout_list_1).isShown());
        assertEquals(activity.getString(R.string.label_find_more_people),
                ((TextView) activity.findViewById(R.id.button_find_more)).getText().toString());
        ListView people = FindShowsTest.list(activity, R.id.layout_list_2);
        TestSupport.waitFor(() -> FindPeopleTest.usernames(people).contains("bob"));
        int row = people.getHeaderViewsCount();
        // A fresh row view is taken from the adapter and its follow button is clicked; because the
        // row is already followed, the click unfollows.
        people.getAdapter().getView(row, null, people).findViewById(R.id.button_follow).performClick();
        TestSupport.waitFor(() -> !((Profile) people.getAdapter().getItem(row)).following);
        String following = FindShowsTest.following("user") + FindShowsTest.following("show");
        // The combined text is the assertion message, so a failure shows what the server still
        // lists.
        assertFalse(following, following.contains("bob") || following.contains("evening-news"));

        activity.findViewById(R.id.button_find_more).performClick();
        assertEquals(FindPeopleActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnfollowThatFailsPutsTheRowBackWithAToast() {
        FollowActivity activity = Robolectric.buildActivity(FollowActivity.class).setup().get();
        ListView shows = FindShowsTest.list(activity, R.id.layout_list_1);
        int first = shows.getHeaderViewsCount();
        // The names are read while the API still answers; only the unfollow below meets the
        // stopped server.
        FindShowsTest.names(shows);
        server.api.stop();
        FindShowsTest.click(shows, first);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.toast_unfollow_failed, "Evening News"), ShadowToast.getTextOfLatestToast());
        assertTrue(FindShowsTest.item(shows, first).following);
    }
}
