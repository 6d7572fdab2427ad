package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.clip.Services;
import app.clip.ui.ProfileItemView;

import model.Profile;
import model.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;
import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Issue 11 job 2: the shows and people one follows, in two tabs, unfollowed from a row. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    private ApiServer server;

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ListView list(FollowActivity activity, int layout) {
        return activity.findViewById(layout).findViewById(android.R.id.list);
    }

    private static void followBobAndTheNews() throws Exception {
        TestSupport.signUp("alice");
        TestSupport.api("POST", "/api/v3/register/",
                "{\"name\":\"Bob\",\"username\":\"bob\",\"email\":\"bob@example.com\",\"password\":\"secret123\"}");
        TestSupport.api("PATCH", "/api/v3/profiles/current/following/", "[\"bob\",\"show:evening-news\"]");
    }

    @Test
    public void followedShowsAndPeopleAreListedInTheirTabsAndUnfollowedFromARow() throws Exception {
        followBobAndTheNews();
        FollowActivity activity = Robolectric.buildActivity(FollowActivity.class).setup().get();

        // The tab titles come from the layout's tabTitles attribute.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.view_tab)).getChildAt(0);
        assertEquals("Shows", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("People", ((TextView) tabs.getChildAt(1)).getText().toString());

        ListView shows = list(activity, R.id.layout_list_1);
        int first = shows.getHeaderViewsCount();
        TestSupport.waitFor(() -> shows.getAdapter().getCount() > first);
        assertEquals("Evening News", ((Tag) shows.getAdapter().getItem(first)).name);
        shows.performItemClick(shows.getAdapter().getView(first, null, shows), first, first);
        TestSupport.waitFor(() -> !((Tag) shows.getAdapter().getItem(first)).following);

        tabs.getChildAt(1).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_list_1).getVisibility());
        assertEquals(activity.getString(R.string.label_find_more_people),
                ((TextView) activity.findViewById(R.id.button_find_more)).getText().toString());
        ListView people = list(activity, R.id.layout_list_2);
        TestSupport.waitFor(() -> people.getAdapter().getCount() > people.getHeaderViewsCount());
        int row = people.getHeaderViewsCount();
        assertEquals("bob", ((Profile) people.getAdapter().getItem(row)).username);
        ProfileItemView bob = (ProfileItemView) people.getAdapter().getView(row, null, people);
        bob.findViewById(R.id.button_follow).performClick();
        TestSupport.waitFor(() -> !((Profile) people.getAdapter().getItem(row)).following);

        String following = TestSupport.api("GET", "/api/v3/profiles/" + Services.getUserSettings().getAccountId()
                + "/following/?types=user", null).toString()
                + TestSupport.api("GET", "/api/v3/profiles/" + Services.getUserSettings().getAccountId()
                + "/following/?types=show", null);
        assertFalse(following, following.contains("bob") || following.contains("evening-news"));

        activity.findViewById(R.id.button_find_more).performClick();
        assertEquals(FindPeopleActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnfollowThatFailsPutsTheRowBackWithAToast() throws Exception {
        followBobAndTheNews();
        FollowActivity activity = Robolectric.buildActivity(FollowActivity.class).setup().get();
        ListView shows = list(activity, R.id.layout_list_1);
        int first = shows.getHeaderViewsCount();
        TestSupport.waitFor(() -> shows.getAdapter().getCount() > first);

        server.stop();
        try {
            View row = shows.getAdapter().getView(first, null, shows);
            shows.performItemClick(row, first, first);
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.toast_unfollow_failed, "Evening News"), ShadowToast.getTextOfLatestToast());
            assertTrue(((Tag) shows.getAdapter().getItem(first)).following);
        } finally {
            server = TestSupport.startServer();
        }
    }
}
