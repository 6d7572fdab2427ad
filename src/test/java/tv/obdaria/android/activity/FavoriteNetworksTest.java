/*
 * Tests the favourite networks screen, which the favorites item on the main activity opens. setUp
 * signs up, sets a preference and a simulated location before building MainActivity, then waits
 * until the schedule tab has three networks. tearDown takes the activity through pause, stop and
 * destroy. One test filters, toggles and saves a favourite, then checks the server profile and the
 * schedule tab's order. The other covers done with no change, cancel, and a save that fails.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.api.PrefsStore;

import model.Network;
import model.Schedule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.fragment.ScheduleListFragment;

/**
 * Job: favourite networks (action-bar favourites on the schedule tab): filter, toggle, save to the
 * profile; the schedule tab then lists the favourites first.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteNetworksTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * The controller is kept so the tests can pause and resume the main screen and tearDown can
     * destroy it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        TestSupport.signUp("fan");
        PrefsStore.putBoolean("clip_overlay", true);
        TestSupport.simulateLocation(40.71, -74.0);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The three networks the schedule tab loads are the ones the favourites list later offers.
        TestSupport.waitFor(() -> scheduleTab().getNetworks().size() == 3);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    private ScheduleListFragment scheduleTab() {
        return TestSupport.fragment(main.get(), ScheduleListFragment.class);
    }

    private FavoriteNetworksActivity openFavorites() {
        // clickMenuItem returns whether the item was handled, so the assertion fails if the
        // favorites item is missing.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_favorites));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(FavoriteNetworksActivity.class, intent).setup().get();
    }

    private static ListView list(FavoriteNetworksActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        // Without populateItems the ListView has no child views, and getChildAt would return null.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void favouritesAreFilteredToggledSavedAndComeFirstOnTheScheduleTab() throws Exception {
        FavoriteNetworksActivity activity = openFavorites();
        EditText search = activity.findViewById(R.id.edit_search);
        // The lowercase query still matches "InfoNet", so the filter ignores case.
        search.setText("info");
        ListView list = list(activity);
        assertEquals(1, list.getCount());
        Network infoNet = (Network) list.getItemAtPosition(0);
        assertEquals("InfoNet", infoNet.name);
        list.performItemClick(list.getChildAt(0), 0, 0);
        activity.findViewById(R.id.text_done).performClick();
        TestSupport.waitFor(activity::isFinishing);

        // The profile stores favourites as an array of network ids in string form, e.g. ["<id>"].
        assertEquals("[\"" + infoNet.id + "\"]",
                TestSupport.api("GET", "/api/v3/profiles/current/", null).getJSONArray("favorite_networks").toString());

        // Back on the main screen the schedule tab reloads with the favourite first.
        main.pause().resume();
        ListView schedules = scheduleTab().requireView().findViewById(android.R.id.list);
        // After the headers, the row at top is the favourites label and the row at top + 1 is a
        // schedule on InfoNet.
        int top = schedules.getHeaderViewsCount();
        TestSupport.waitFor(() -> schedules.getCount() > top + 1
                && schedules.getItemAtPosition(top + 1) instanceof Schedule
                && ((Schedule) schedules.getItemAtPosition(top + 1)).station.id == infoNet.id);
        assertEquals(activity.getString(R.string.label_schedule_favorites), schedules.getItemAtPosition(top));
    }

    @Test
    public void unchangedDoneCancelAndAFailedSave() {
        // Done without a change closes at once; cancel closes without saving.
        FavoriteNetworksActivity unchanged = openFavorites();
        unchanged.findViewById(R.id.text_done).performClick();
        // With nothing changed, done closes at once, with no request.
        assertTrue(unchanged.isFinishing());
        FavoriteNetworksActivity cancelled = openFavorites();
        list(cancelled).performItemClick(list(cancelled).getChildAt(0), 0, 0);
        // The toggle counts as a change, but cancel still closes without saving.
        assertTrue(shadowOf(cancelled).clickMenuItem(R.id.menu_cancel));
        assertTrue(cancelled.isFinishing());

        // A save the server never gets: the toast, and the screen stays with its inputs back.
        FavoriteNetworksActivity activity = openFavorites();
        ListView list = list(activity);
        list.performItemClick(list.getChildAt(1), 1, 1);
        server.api.stop();
        TextView done = activity.findViewById(R.id.text_done);
        done.performClick();
        // Done is disabled while the save is in flight and enabled again once it fails.
        assertFalse(done.isEnabled());
        TestSupport.waitFor(done::isEnabled);
        assertEquals(activity.getString(R.string.toast_favorite_network_update_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.edit_search).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
