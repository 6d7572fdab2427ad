/*
 * Tests FindPeopleActivity's friends, followers and search tabs against the test server. Static
 * helpers register other users through the REST API and pull usernames and footer rows out of the
 * list adapters; EditProfileTest also calls register. The main test fills the friends list from
 * contacts, then Facebook, then Twitter, follows a follower and searches. tearDown clears
 * StandInAccount and the current Facebook token so that one test's login does not carry over into
 * the next.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.api.TwitterOAuth;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.Profile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Friends from contacts, Facebook and Twitter, followers and people search; follow them. */
@RunWith(RobolectricTestRunner.class)
public class FindPeopleTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @After
    public void tearDown() {
        StandInAccount.set(null);
        AccessToken.setCurrentAccessToken(null);
    }

    /** Registers another user on the server; returns that user's access token. */
    static String register(String username) throws Exception {
        TestSupport.api("POST", "/api/v3/register/", "{\"name\":\"" + username + "\",\"username\":\"" + username
                + "\",\"email\":\"" + username + "@example.com\",\"password\":\"" + TestSupport.PASSWORD + "\"}");
        // Logs the new user in with the password grant and returns its access_token, which apiAs
        // uses to act as that user.
        return TestSupport.api("POST", "/api/v3/oauth2/access_token/?grant_type=password&username=" + username
                + "&password=" + TestSupport.PASSWORD + "&client_id=obdaria-android&client_secret=obdaria-android-secret",
                null).getString("access_token");
    }

    /**
     * Header and footer items are not Profiles and are skipped, so only the people rows count.
     */
    static List<String> usernames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Profile) {
                names.add(((Profile) list.getAdapter().getItem(i)).username);
            }
        }
        return names;
    }

    /** The list's footers: the social login and retry rows. */
    private static List<TextView> footers(ListView list) {
        List<TextView> footers = new ArrayList<>();
        // Footers occupy the last getFooterViewsCount adapter positions. With 5 items and 2
        // footers, positions 3 and 4 are read, and any footer that is not a TextView is skipped.
        for (int i = list.getAdapter().getCount() - list.getFooterViewsCount(); i < list.getAdapter().getCount(); i++) {
            View footer = list.getAdapter().getView(i, null, list);
            if (footer instanceof TextView) {
                footers.add((TextView) footer);
            }
        }
        return footers;
    }

    private static List<String> footerTexts(ListView list) {
        List<String> texts = new ArrayList<>();
        footers(list).forEach(footer -> texts.add(footer.getText().toString()));
        return texts;
    }

    @Test
    public void friendsFromContactsFacebookAndTwitterFollowersAndSearchAreFoundAndFollowed() throws Exception {
        // dave is in the phone's contacts, carol signed up with Facebook, erin follows the user.
        TestSupport.signUp("finder");
        register("dave");
        TestSupport.api("POST", "/api/v3/register/social/", "{\"provider\":1,\"access_token\":\"fb-55.x\","
                + "\"username\":\"carol\",\"name\":\"Carol\",\"client_id\":\"obdaria-android\"}");
        // erin, acting with her own token, follows finder, so erin shows up under followers.
        TestSupport.apiAs(register("erin"), "PATCH", "/api/v3/profiles/current/following/", "[\"finder\"]");
        InviteFriendsTest.installContacts(true);
        StandInAccount.set(new StandInAccount("77", "Fay Book", "fay@example.com", null, Set.of("user_friends")));

        FindPeopleActivity activity = Robolectric.buildActivity(FindPeopleActivity.class).setup().get();
        ListView friends = FindShowsTest.list(activity, R.id.layout_list_friends);
        // At first only the contact dave is found, and both social login rows are offered.
        TestSupport.waitFor(() -> usernames(friends).contains("dave"));
        assertEquals(List.of("dave"), usernames(friends));
        String facebook = activity.getString(R.string.button_login_facebook);
        String twitter = activity.getString(R.string.button_login_twitter);
        assertEquals(List.of(facebook, twitter), footerTexts(friends));

        // Footer 0 is the Facebook row. After that login carol joins the list, and only the
        // Twitter row remains.
        footers(friends).get(0).performClick();
        TestSupport.waitFor(() -> usernames(friends).contains("carol"));
        assertEquals(Set.of("dave", "carol"), new HashSet<>(usernames(friends)));
        assertEquals(List.of(twitter), footerTexts(friends));

        // Twitter: the user approves on Twitter's page, which redirects to the app's callback.
        footers(friends).get(0).performClick();
        // Once Twitter is approved, no login rows remain and a token is stored.
        TestSupport.approveOauth(activity, TestSupport.startedForResult(activity), null);
        TestSupport.waitFor(() -> footerTexts(friends).isEmpty());
        assertFalse(TwitterOAuth.getStoredTwitterToken().first.isEmpty());

        FindShowsTest.tabs(activity).getChildAt(1).performClick();
        ListView followers = FindShowsTest.list(activity, R.id.layout_list_followers);
        TestSupport.waitFor(() -> usernames(followers).contains("erin"));
        // The first row after the headers is erin's; the row is built through the adapter so its
        // follow button can be clicked.
        int row = followers.getHeaderViewsCount();
        followers.getAdapter().getView(row, null, followers).findViewById(R.id.button_follow).performClick();
        TestSupport.waitFor(() -> ((Profile) followers.getAdapter().getItem(row)).following);
        // The server confirms that finder now follows erin.
        assertTrue(TestSupport.api("GET", "/api/v3/profiles/username/erin/", null).getBoolean("following"));

        FindShowsTest.search(activity, "car");
        ListView search = FindShowsTest.list(activity, R.id.layout_list_search);
        TestSupport.waitFor(() -> !usernames(search).isEmpty());
        // The search "car" finds only carol.
        assertEquals(List.of("carol"), usernames(search));
        activity.findViewById(R.id.text_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twitterCredentialsTheServerRejectsAreClearedAndItsLoginOffered() {
        TestSupport.signUp("rejected");
        InviteFriendsTest.installContacts(true);
        // A stored Twitter token that the server rejects ends up cleared to an empty pair, and the
        // Twitter login is offered again.
        TwitterOAuth.storeTwitterToken("not-issued", "by-twitter");
        FindPeopleActivity activity = Robolectric.buildActivity(FindPeopleActivity.class).setup().get();
        ListView friends = FindShowsTest.list(activity, R.id.layout_list_friends);
        TestSupport.waitFor(() -> footerTexts(friends).contains(activity.getString(R.string.button_login_twitter)));
        assertEquals(Pair.create("", ""), TwitterOAuth.getStoredTwitterToken());
    }
}
