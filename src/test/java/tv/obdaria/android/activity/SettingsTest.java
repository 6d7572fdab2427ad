/*
 * Drives SettingsActivity's preference list the way a user would, tapping rows in the rendered
 * list instead of calling preference setters. Each test starts with a signed-up user and with the
 * static social sessions cleared. The tests check that switches for Facebook, Twitter and Reddit
 * stay on only after a sign-in completes, and that each switch is written to PrefsStore. They also
 * check that turning notifications off unregisters the device on the server, and that each link
 * row starts the expected screen. A last test shadows ActivityManager to report a monkey, so that
 * the settings menu item opens nothing.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.ListView;

import app.api.PrefsStore;
import app.api.RedditSession;
import app.api.TwitterOAuth;

import com.facebook.StandInAccount;
import com.facebook.login.LoginManager;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.google.PushTest;

/**
 * Job: settings (overflow menu of the main screen): share toggles and notification preferences
 * stored; rate app, invite friends, about and terms links.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        // Sessions the app keeps in static fields outlive earlier tests' preferences.
        LoginManager.getInstance().logOut();
        StandInAccount.set(null);
        RedditSession.clearToken();
        RedditSession.clearProfile();
        // The user is signed up before the screen is built, so the screen opens with that account
        // already in place.
        TestSupport.signUp("setter");
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference fragment is found through its container id; every key lookup and every
        // tap below goes through this fragment.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_settings);
    }

    /**
     * The Facebook login and the StandInAccount are static. Clearing them again here stops this
     * test's Facebook state from reaching later tests.
     */
    @After
    public void tearDown() {
        LoginManager.getInstance().logOut();
        StandInAccount.set(null);
    }

    /**
     * Preference keys are string resources, so the id is resolved to its text before the lookup.
     */
    private Preference pref(int keyId) {
        return fragment.findPreference(activity.getString(keyId));
    }

    private void tap(int keyId) {
        tap(fragment, keyId);
    }

    /** Taps the preference's row in the settings list. */
    public static void tap(PreferenceFragment fragment, int keyId) {
        Preference pref = fragment.findPreference(fragment.getString(keyId));
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Makes Robolectric build the row views, so getCount and getChildAt reflect the rows that
        // are really shown.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == pref) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + pref.getKey());
    }

    /**
     * Only valid for switch and checkbox rows; any other preference type fails the cast.
     */
    private boolean checked(int keyId) {
        return ((TwoStatePreference) pref(keyId)).isChecked();
    }

    /**
     * A started intent is recorded either on the activity or on the application, depending on
     * which context started it. The activity is checked first. Each call consumes the intent it
     * returns, so successive taps each see their own.
     */
    private Intent nextStarted() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareAndNotificationChoicesAreStoredAndTheLinksOpen() throws Exception {
        // Facebook on: sign in through the SDK and pick where to post.
        StandInAccount.set(new StandInAccount("77", "Set Ter", "setter@example.com",
                "http://127.0.0.1:18080/media/fb/77.png", Set.of("email")).addPage("501", "Ter's Clips", "MANAGE"));
        tap(R.string.preference_key_facebook);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView pages = chooser.findViewById(android.R.id.list);
        shadowOf(pages).populateItems();
        // One page was added to the account, and the chooser shows two rows. The first row is
        // picked, and the summary then names that page.
        assertEquals(2, pages.getCount());
        pages.performItemClick(pages.getChildAt(0), 0, 0);
        assertTrue(checked(R.string.preference_key_facebook));
        assertTrue(PrefsStore.getBoolean(activity.getString(R.string.preference_key_facebook), false));
        assertEquals("Ter's Clips", pref(R.string.preference_key_facebook).getSummary().toString());

        // Twitter on: the user approves on Twitter's page.
        tap(R.string.preference_key_twitter);
        // Twitter's sign-in page was started for a result, and approving it hands that result back
        // to the settings activity.
        TestSupport.approveOauth(activity, TestSupport.startedForResult(activity), null);
        // The token is stored after the sign-in is exchanged in the background, so the check waits
        // until the stored token is no longer empty.
        TestSupport.waitFor(() -> !TwitterOAuth.getStoredTwitterToken().first.isEmpty());
        assertTrue(checked(R.string.preference_key_twitter));
        assertTrue(PrefsStore.getBoolean(activity.getString(R.string.preference_key_twitter), false));

        // Facebook off forgets the page.
        tap(R.string.preference_key_facebook);
        // The default passed to getBoolean is true, so reading false shows that false was actually
        // written, not just that the key is missing.
        assertFalse(PrefsStore.getBoolean(activity.getString(R.string.preference_key_facebook), true));
        assertNull(pref(R.string.preference_key_facebook).getSummary());

        // Notifications off: stored, and the device's push registration is dropped on the server.
        String androidId = "a1b2c3d4e5f60718";
        // The fixed ANDROID_ID makes the device id the app reads match the one registered on the
        // server on the next line.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        TestSupport.api("POST", "/api/v3/devices/android/",
                "{\"device_id\": \"" + androidId + "\", \"registration_id\": \"push-token\"}");
        // The same ids are stored locally, so turning notifications off has a registration to drop
        // both locally and on the server.
        PrefsStore.putString("gcm_device_id", androidId);
        PrefsStore.putString("gcm_reg_id", "push-token");
        tap(R.string.preference_key_notifications);
        assertFalse(PrefsStore.getBoolean(activity.getString(R.string.preference_key_notifications), true));
        assertNull(PrefsStore.getString("gcm_reg_id", null));
        // The server call runs in the background, so the check polls until the server no longer
        // lists the device.
        TestSupport.waitFor(() -> !PushTest.registeredOnServer(androidId));
        // Sound, vibration and light, which a push message reads, each have a row of their own.
        for (int key : new int[] {R.string.preference_key_notification_sound,
                R.string.preference_key_notification_vibrate, R.string.preference_key_notification_light}) {
            // Each of the three starts checked. One tap turns it off, and reading with a default
            // of true shows that false was stored.
            assertTrue(checked(key));
            tap(key);
            assertFalse(PrefsStore.getBoolean(activity.getString(key), true));
        }

        // The links.
        tap(R.string.preference_key_rate_app);
        // Each nextStarted call consumes one intent, so each link's intent is read straight after
        // its own tap.
        assertEquals("market://details?id=tv.obdaria.android", nextStarted().getDataString());
        tap(R.string.preference_key_invite_friends);
        assertEquals(InviteFriendsActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(R.string.preference_key_about);
        assertEquals(activity.getString(R.string.url_about), nextStarted().getDataString());
        tap(R.string.preference_key_terms_of_service);
        assertEquals(activity.getString(R.string.url_terms_of_service), nextStarted().getDataString());
    }

    @Test
    public void aShareToggleWhoseSignInFailsSwitchesBackOff() {
        // No Facebook account on the device: the login cancels.
        tap(R.string.preference_key_facebook);
        // The Facebook login reports its cancel asynchronously, so the switch turns back off only
        // after a wait.
        TestSupport.waitFor(() -> !checked(R.string.preference_key_facebook));
        assertFalse(PrefsStore.getBoolean(activity.getString(R.string.preference_key_facebook), true));

        // The user backs out of Twitter's page.
        tap(R.string.preference_key_twitter);
        Intent oauthIntent = TestSupport.startedForResult(activity);
        // The switch shows on while Twitter's page is open. Only the cancelled result sent on the
        // next line turns it off and stores false.
        assertTrue(checked(R.string.preference_key_twitter));
        shadowOf(activity).receiveResult(oauthIntent, Activity.RESULT_CANCELED, null);
        assertFalse(checked(R.string.preference_key_twitter));
        assertFalse(PrefsStore.getBoolean(activity.getString(R.string.preference_key_twitter), true));

        // And out of Reddit's.
        tap(R.string.preference_key_reddit);
        oauthIntent = TestSupport.startedForResult(activity);
        shadowOf(activity).receiveResult(oauthIntent, Activity.RESULT_CANCELED, null);
        assertFalse(checked(R.string.preference_key_reddit));
    }

    /** Robolectric's ActivityManager, but a monkey test drives the app. */
    @Implements(ActivityManager.class)
    public static class MonkeyActivityManager extends ShadowActivityManager {
        /**
         * Replaces the platform's answer, so that the app believes automated input is driving it.
         */
        @Implementation
        protected static boolean isUserAMonkey() {
            return true;
        }
    }

    @Test
    @Config(shadows = MonkeyActivityManager.class)
    public void settingsStayClosedDuringAMonkeyTest() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // No started intent at all means the menu item was ignored, not merely routed somewhere
        // else.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
