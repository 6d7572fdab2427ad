/*
 * Runs Robolectric tests of the main screen against the server that the Server rule provides. The
 * tests check how the tab host, the view pager and the options menu stay in step with each other.
 * The first test signs up, then follows the menu through a schedule search, the tab changes, a
 * push badge and the screen each menu item starts. The second test runs with no account and shows
 * that the profile tab leaves for ConnectActivity. The third test rebuilds the activity while a
 * discover query is typed, then checks that the schedule search still finds and clears its
 * results.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import app.api.PrefsStore;

import java.time.Duration;

import model.Schedule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.google.GcmMessageService;
import tv.obdaria.android.view.RkSearchView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Because this is a JUnit rule, the server is set up before each test method and torn down
     * after it.
     */
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void tabsAndPagerStayInStepAndTheMenuFollowsTheTab() {
        // The sign-up must come first: without an account, tab 2 leaves the screen, as the second
        // test shows, so the menu checks on that tab could not run.
        TestSupport.signUp("mainuser");
        PrefsStore.putBoolean("clip_overlay", true);
        // setup() drives the activity through create, start, resume and visible, so the options
        // menu already exists when the shadow is asked for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The menu is read once and then checked again after each step, so the test relies on the
        // activity changing this same Menu object.
        Menu menu = shadow.getOptionsMenu();

        // On tab 0 the bookmarks item shows and the activity item is hidden; on tab 2 the search
        // item hides and the activity item shows.
        assertTrue(menu.findItem(R.id.menu_bookmarks).isVisible());
        assertFalse(menu.findItem(R.id.menu_activity).isVisible());
        // Search on the schedule tab lists the live schedules that match.
        menu.findItem(R.id.menu_search).expandActionView();
        // Idling the main looper runs the work that expanding the search posted, before the
        // visibility check reads its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.menu_bookmarks).isVisible());
        ((RkSearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("infonet", false);
        // The one-second idle lets any delayed query handling on the main looper run before the
        // result list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The results appear in the fragment tagged ScheduleListFragment; its data rows come after
        // any header views.
        ListView found = activity.getSupportFragmentManager().findFragmentByTag("ScheduleListFragment")
                .requireView().findViewById(android.R.id.list);
        // The test waits for exactly one data row: with 1 header view, the adapter count must
        // reach 2.
        TestSupport.waitFor(() -> found.getAdapter().getCount() == found.getHeaderViewsCount() + 1);
        // The first data row sits at index getHeaderViewsCount(), not at 0.
        assertEquals("InfoNet", ((Schedule) found.getItemAtPosition(found.getHeaderViewsCount())).station.name);
        menu.findItem(R.id.menu_search).collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        // Collapsing the search restores the bookmarks item that expanding it hid.
        assertTrue(menu.findItem(R.id.menu_bookmarks).isVisible());
        // Paging the pager moves the tab host and sets the action bar title, and clicking a tab
        // moves the pager, so the two are checked in both directions.
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getCurrentTab());
        assertEquals(activity.getString(R.string.label_discover), activity.getActionBar().getTitle());
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(menu.findItem(R.id.menu_search).isVisible());
        assertTrue(menu.findItem(R.id.menu_activity).isVisible());

        // A push message while the app is in front puts a badge on the activity icon.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello");
        // The service is built with the push intent and given one start command (flags 0, start id
        // 1); the badge shows as the activity item's icon turning into a BitmapDrawable.
        Robolectric.buildService(GcmMessageService.class, push).create().startCommand(0, 1);
        TestSupport.waitFor(() -> menu.findItem(R.id.menu_activity).getIcon() instanceof BitmapDrawable);

        // Each row holds one menu id; the entry at the same index in opened is either the class of
        // the started component or, for the FAQ and feedback items, the intent's action.
        int[][] items = {{R.id.menu_bookmarks}, {R.id.menu_favorites}, {R.id.menu_activity}, {R.id.menu_faq},
                {R.id.menu_send_feedback}, {R.id.menu_settings}};
        String[] opened = {BookmarkListActivity.class.getName(), FavoriteNetworksActivity.class.getName(),
                ActivityListActivity.class.getName(), Intent.ACTION_VIEW, Intent.ACTION_SENDTO,
                SettingsActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns whether the activity handled the item.
            assertTrue(shadow.clickMenuItem(items[i][0]));
            // getNextStartedActivity removes the intent it returns from the queue, so each pass
            // reads only the intent its own click started.
            Intent next = shadow.getNextStartedActivity();
            assertEquals(opened[i], next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
    }

    @Test
    public void withoutAnAccountTheProfileTabGoesToTheConnectScreen() {
        // There is no sign-up here, so the screen runs without an account.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After starting the connect screen, the main screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDiscoverSearchKeptAcrossARebuildLeavesTheScheduleSearchWorking() {
        TestSupport.signUp("rebuilt");
        PrefsStore.putBoolean("clip_overlay", true);
        // The controller is kept so that recreate() can rebuild the same activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        ((RkSearchView) shadowOf(controller.get()).getOptionsMenu().findItem(R.id.menu_search).getActionView())
                .setQuery("news", false);
        // Idling lets the discover tab act on the typed query before the rebuild.
        shadowOf(Looper.getMainLooper()).idle();

        // A language change rebuilds the screen with the query; the user then goes to the schedule tab.
        controller.recreate();
        // After recreate(), get() returns the new instance, so the menu and the views are looked
        // up again rather than reused.
        MainActivity activity = controller.get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The discover query survives the rebuild in the search view.
        assertEquals("news", ((RkSearchView) menu.findItem(R.id.menu_search).getActionView()).getQuery().toString());
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        // The schedule search is then repeated as in the first test, to show that the kept
        // discover query does not block it.
        menu.findItem(R.id.menu_search).expandActionView();
        shadowOf(Looper.getMainLooper()).idle();
        ((RkSearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("infonet", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView found = activity.getSupportFragmentManager().findFragmentByTag("ScheduleListFragment")
                .requireView().findViewById(android.R.id.list);
        TestSupport.waitFor(() -> found.getAdapter().getCount() == found.getHeaderViewsCount() + 1);
        menu.findItem(R.id.menu_search).collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        // Collapsing the search must still bring the bookmarks item back on the rebuilt menu.
        assertTrue(menu.findItem(R.id.menu_bookmarks).isVisible());
    }
}
