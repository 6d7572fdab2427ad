package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;


import app.api.TwitterOAuth;

import com.facebook.AccessToken;
import com.facebook.StandInAccount;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;
import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Issue 11 job 4: friends from contacts and Facebook, followers and people search; follow them. */
@RunWith(RobolectricTestRunner.class)
public class FindPeopleTest {
    private static final String CLIENT = "client_id=obdaria-android&client_secret=obdaria-android-secret";
    private ApiServer server;

    @Before
    public void startServer() {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        StandInAccount.set(null);
        AccessToken.setCurrentAccessToken(null);
    }

    private static void register(String username) throws Exception {
        TestSupport.api("POST", "/api/v3/register/", "{\"name\":\"" + username + "\",\"username\":\"" + username
                + "\",\"email\":\"" + username + "@example.com\",\"password\":\"" + TestSupport.PASSWORD + "\"}");
    }

    private static List<String> usernames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Profile) {
                names.add(((Profile) list.getAdapter().getItem(i)).username);
            }
        }
        return names;
    }

    /** The texts of the list's footers (the social login and retry rows). */
    private static List<String> footers(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = list.getAdapter().getCount() - list.getFooterViewsCount(); i < list.getAdapter().getCount(); i++) {
            View footer = list.getAdapter().getView(i, null, list);
            if (footer instanceof TextView) {
                texts.add(((TextView) footer).getText().toString());
            }
        }
        return texts;
    }

    private static TextView footer(ListView list, String text) {
        for (int i = list.getAdapter().getCount() - list.getFooterViewsCount(); i < list.getAdapter().getCount(); i++) {
            View footer = list.getAdapter().getView(i, null, list);
            if (footer instanceof TextView && ((TextView) footer).getText().toString().equals(text)) {
                return (TextView) footer;
            }
        }
        throw new AssertionError("no footer " + text);
    }

    @Test
    public void friendsFromContactsAndFacebookFollowersAndSearchAreFoundAndFollowed() throws Exception {
        // dave is in the phone's contacts, carol signed up with Facebook, erin follows the user.
        TestSupport.signUp("finder");
        register("dave");
        register("erin");
        TestSupport.api("POST", "/api/v3/register/social/", "{\"provider\":1,\"access_token\":\"fb-55.x\","
                + "\"username\":\"carol\",\"name\":\"Carol\",\"client_id\":\"obdaria-android\"}");
        String erin = TestSupport.api("POST", "/api/v3/oauth2/access_token/?grant_type=password&username=erin&password="
                + TestSupport.PASSWORD + "&" + CLIENT, null).getString("access_token");
        TestSupport.apiAs(erin, "PATCH", "/api/v3/profiles/current/following/", "[\"finder\"]");
        InviteFriendsTest.installContacts(true);
        StandInAccount.set(new StandInAccount("77", "Fay Book", "fay@example.com", null, Set.of("user_friends")));

        FindPeopleActivity activity = Robolectric.buildActivity(FindPeopleActivity.class).setup().get();
        ListView friends = activity.findViewById(R.id.layout_list_friends).findViewById(android.R.id.list);
        TestSupport.waitFor(() -> usernames(friends).contains("dave"));
        assertEquals(List.of("dave"), usernames(friends));
        assertEquals(List.of(activity.getString(R.string.button_login_facebook), activity.getString(R.string.button_login_twitter)),
                footers(friends));

        footer(friends, activity.getString(R.string.button_login_facebook)).performClick();
        TestSupport.waitFor(() -> usernames(friends).contains("carol"));
        assertEquals(Set.of("dave", "carol"), new HashSet<>(usernames(friends)));
        assertEquals(List.of(activity.getString(R.string.button_login_twitter)), footers(friends));

        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.view_tab)).getChildAt(0);
        assertEquals("Followers", ((TextView) tabs.getChildAt(1)).getText().toString());
        tabs.getChildAt(1).performClick();
        ListView followers = activity.findViewById(R.id.layout_list_followers).findViewById(android.R.id.list);
        TestSupport.waitFor(() -> usernames(followers).contains("erin"));
        int row = followers.getHeaderViewsCount();
        followers.getAdapter().getView(row, null, followers).findViewById(R.id.button_follow).performClick();
        TestSupport.waitFor(() -> ((Profile) followers.getAdapter().getItem(row)).following);
        assertTrue(TestSupport.api("GET", "/api/v3/profiles/username/erin/", null).getBoolean("following"));

        Menu menu = shadowOf(activity).getOptionsMenu();
        menu.findItem(R.id.menu_search).expandActionView();
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("car", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView search = activity.findViewById(R.id.layout_list_search).findViewById(android.R.id.list);
        TestSupport.waitFor(() -> !usernames(search).isEmpty());
        assertEquals(List.of("carol"), usernames(search));
        activity.findViewById(R.id.text_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twitterCredentialsTheServerRejectsAreClearedAndItsLoginOffered() {
        TestSupport.signUp("rejected");
        InviteFriendsTest.installContacts(true);
        TwitterOAuth.storeTwitterToken("not-issued", "by-twitter");
        FindPeopleActivity activity = Robolectric.buildActivity(FindPeopleActivity.class).setup().get();
        ListView friends = activity.findViewById(R.id.layout_list_friends).findViewById(android.R.id.list);
        TestSupport.waitFor(() -> footers(friends).contains(activity.getString(R.string.button_login_twitter)));
        assertEquals(Pair.create("", ""), TwitterOAuth.getStoredTwitterToken());
    }
}
