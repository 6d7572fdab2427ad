/*
 * Tests the schedule tab of MainActivity, ScheduleListFragment's RefreshingListView. The list
 * shows a favourites section taken from the profile's favorite networks, then the live schedules
 * for the time zone chosen in Settings, and its rows open segment selection, add a bookmark on
 * long press and end in a channel request row. The selected schedule is static state of the
 * fragment, so noSchedulePicked clears it before each test, and the default time zone that one
 * test changes is restored after each test. Location is simulated, refused through
 * onRequestPermissionsResult, or granted with no provider, and failures come from stopping the API
 * or invalidating the session token.
 */
package tv.obdaria.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.api.PrefsStore;
import app.clip.Intents;
import app.clip.Services;

import java.time.Duration;
import java.util.TimeZone;

import model.Schedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.activity.ChannelRequestActivity;
import tv.obdaria.android.activity.MainActivity;
import tv.obdaria.android.activity.SelectSegmentActivity;
import tv.obdaria.android.activity.SettingsActivity;
import tv.obdaria.android.activity.SettingsTest;
import tv.obdaria.android.view.RefreshingListView;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTabTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * Captured when the test instance is created, before any test changes the zone, so
     * restoreTimeZone can put back the JVM default for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void noSchedulePicked() {
        // The schedule picked last is kept for the process; a new user has picked none.
        ScheduleListFragment.setSelectedSchedule(null, false);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    private static RefreshingListView scheduleList(MainActivity activity) {
        return TestSupport.fragment(activity, ScheduleListFragment.class).requireView().findViewById(android.R.id.list);
    }

    /** The schedule in the list row at an adapter position, headers of the list counted. */
    private static String stationAt(RefreshingListView list, int position) {
        // The row at this position must hold a Schedule; the favourites header row holds a string
        // and would fail the cast.
        return ((Schedule) list.getItemAtPosition(position)).station.name;
    }

    /** A pull down from the top of the list, as a finger does it. */
    public static void pull(RefreshingListView list) {
        // All events share one timestamp: the finger goes down at y 10, moves in 200 px steps
        // through 1010 and lifts at 1200, and the looper idles after each move so the list handles
        // every step.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 10; y <= 1200; y += 200) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1200, 0));
    }

    @Test
    public void liveSchedulesNearTheUserWithFavouritesFirstBookmarkOpenAndChannelRequest() throws Exception {
        // The zone is the one chosen in Settings, not the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        TestSupport.signUp("scheduser");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The tap opens the dialog of the time zone list preference.
        SettingsTest.tap((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_settings),
                R.string.preference_key_time_zone);
        // Central in the list; the list preference's own dismissal is posted to a window Robolectric never attaches.
        AlertDialog zones = (AlertDialog) ShadowDialog.getLatestDialog();
        zones.getListView().performItemClick(null, 1, 1);
        zones.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The API makes network 3 the only favourite, so the favourites section shows its station.
        TestSupport.api("PATCH", "/api/v3/profiles/current/", "{\"favorite_networks\": [\"3\"]}");
        // This location must come back in the segment-selection intent, where latitude 41.88 is
        // checked.
        TestSupport.simulateLocation(41.88, -87.63);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // First time: the intro over the schedule tab; "got it" loads the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        RefreshingListView list = scheduleList(activity);
        // The test waits for at least six rows before it reads positions relative to the headers.
        TestSupport.waitFor(() -> list.getCount() >= 6);
        int top = list.getHeaderViewsCount();
        // The favourites header row's item is the label string itself, so it is compared directly
        // with the resource string.
        assertEquals(activity.getString(R.string.label_schedule_favorites), list.getItemAtPosition(top));
        assertEquals("InfoNet", stationAt(list, top + 1));
        // Then the live schedules of the time zone chosen in Settings (Central).
        assertEquals("SportsOne", stationAt(list, top + 3));
        // A tap on the favourites header opens nothing and leaves the list usable.
        list.performItemClick(list.getAdapter().getView(top, null, list), top, top);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(list.isEnabled());

        // Pull to refresh takes the favourites again from the profile.
        TestSupport.api("PATCH", "/api/v3/profiles/current/", "{\"favorite_networks\": [\"1\"]}");
        pull(list);
        // After the pull the first favourite row shows network 1's station, which proves the
        // profile was read again.
        TestSupport.waitFor(() -> "NBX East".equals(stationAt(list, top + 1)));

        // A long press bookmarks the schedule.
        TestSupport.waitFor(() -> Services.getBookmarkStore().getBookmarks() != null);
        ListAdapter adapter = list.getAdapter();
        int row = top + 3;
        Schedule schedule = (Schedule) list.getItemAtPosition(row);
        // The long-click listener is called directly rather than through a simulated long-press
        // gesture.
        list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(row, null, list), row, row);
        // The new bookmark is the first in the store.
        assertEquals(schedule.id, Services.getBookmarkStore().getBookmarks().get(0).schedule.id);

        // A tap opens segment selection with the schedule, time zone and location.
        list.performItemClick(adapter.getView(row, null, list), row, row);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectSegmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(schedule.id, ((Schedule) next.getParcelableExtra(Intents.EXTRA_SCHEDULE)).id);
        // The zone sent is the one chosen in Settings, not the Tokyo default set at the start of
        // the test.
        assertEquals("America/Chicago", next.getStringExtra(Intents.EXTRA_TIMEZONE));
        assertEquals(41.88, ((Location) next.getParcelableExtra(Intents.EXTRA_LOCATION)).getLatitude(), 1e-6);

        // The last row asks for a channel; its screen composes the email.
        adapter.getView(adapter.getCount() - 1, null, list).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelRequestActivity.class.getName(), next.getComponent().getClassName());
        ChannelRequestActivity request = Robolectric.buildActivity(ChannelRequestActivity.class, next).setup().get();
        request.findViewById(R.id.button_email_us).performClick();
        Intent email = shadowOf(request).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(request.getString(R.string.email_subject_channel_request), email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withoutLocationPermissionTheListStillLoadsAndAFailedRefreshKeepsIt() {
        TestSupport.signUp("nolocation");
        PrefsStore.putBoolean("clip_overlay", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity asks for coarse location when it starts, and the test answers with a denial
        // by calling onRequestPermissionsResult directly with request code 10.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        RefreshingListView list = scheduleList(activity);
        TestSupport.waitFor(() -> list.getCount() >= 4);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // With no permission the segment-selection intent carries no location.
        assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intents.EXTRA_LOCATION));
        // The row count is kept so the test can show that the failed refresh leaves the list
        // unchanged.
        int count = list.getAdapter().getCount();

        server.api.stop();
        pull(list);
        TestSupport.waitFor(() -> activity.getString(R.string.toast_load_shows_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void withTheServerDownTheTabSaysItCouldNotLoad() {
        TestSupport.signUp("offline");
        PrefsStore.putBoolean("clip_overlay", true);
        // The permission is granted in advance, so no request is made and the tab goes straight to
        // waiting for a location.
        shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        server.api.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No location provider is on here: the list waits five seconds for a location, then loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        RefreshingListView list = scheduleList(activity);
        // Two header views mean the try-again message header has been added.
        TestSupport.waitFor(() -> list.getHeaderViewsCount() == 2);
        TextView message = list.findViewById(R.id.text_try_again);
        assertEquals(activity.getString(R.string.alert_unable_to_load), message.getText().toString());
    }

    @Test
    public void favouritesThatFailAloneAndABookmarkBeforeTheStoreIsReadEachSaySo() {
        // The app starts on a disk so slow that the saved bookmarks are not read yet.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // initAll runs after the executor override, so the services' background tasks go to an
        // executor that never runs them.
        Services.initAll();
        TestSupport.signUp("nofavourites");
        PrefsStore.putBoolean("clip_overlay", true);
        // The session's token is no longer valid and no new one can be had: the profile fails.
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account type is taken from the first account, the one signUp created.
        accounts.invalidateAuthToken(accounts.getAccounts()[0].type, Services.getUserSettings().peekAuthToken());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(10, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        RefreshingListView list = scheduleList(activity);
        TestSupport.waitFor(() -> list.getCount() >= 4);
        assertEquals(activity.getString(R.string.toast_favorite_network_load_failed), ShadowToast.getTextOfLatestToast());
        // Position 1 holds a Schedule rather than a favourites header: the favourites failed but
        // the live schedules still loaded.
        assertEquals(Schedule.class, list.getItemAtPosition(1).getClass());

        // Long-pressing before the bookmark store has been read shows the failure toast.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(activity.getString(R.string.toast_create_bookmark_failed), ShadowToast.getTextOfLatestToast());
    }
}
