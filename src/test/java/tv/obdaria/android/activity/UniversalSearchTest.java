/*
 * Tests universal search in MainActivity's discover tab and in UniversalViewAllActivity against
 * the test server. The search helper moves the pager to page 1, types the query into the action
 * bar's RkSearchView and returns the list of the UniversalSearchFragment. Results arrive
 * asynchronously, so the tests wait on adapter or header counts. View all is opened both from a
 * section header and directly from an intent that carries a type and a query. Those runs cover
 * paging past 20 rows, a next page that fails once the API is stopped, and a screen that is
 * recreated.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.api.PrefsStore;
import app.clip.Intents;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import model.SearchEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.view.RkSearchView;

/** Job: universal search from the action bar, and "view all" of one type. */
@RunWith(RobolectricTestRunner.class)
public class UniversalSearchTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** Types the query into the discover tab's search field and returns the results list. */
    private static ListView search(MainActivity activity, String query) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The search field is the action view of the options menu item, so the menu must already
        // exist; setup() has created it.
        RkSearchView field = (RkSearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        field.setQuery(query, false);
        // Idling the main looper runs the work posted by the text change before the fragment's
        // list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("UniversalSearchFragment")
                .requireView().findViewById(android.R.id.list);
    }

    private static MainActivity startMain() {
        // Every MainActivity in this class starts with the clip_overlay preference set to true,
        // and it is written before the activity is built.
        PrefsStore.putBoolean("clip_overlay", true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void resultsAreGroupedByTypeEachOpensItsScreenAndViewAllShowsOneType() {
        TestSupport.signUp("kitchenfan");
        ClipListTest.createClips(4, "#kitchen duel");
        MainActivity activity = startMain();
        ListView list = search(activity, "kitchen");
        ListAdapter adapter = list.getAdapter();
        // More than six adapter rows past the list's headers is taken as enough for several
        // sections and their header rows to have loaded.
        TestSupport.waitFor(() -> adapter.getCount() > list.getHeaderViewsCount() + 6);

        // Maps each result type to the activity a tap on it must start; schedule results may
        // appear, but the containsAll check below does not require them.
        Map<String, String> opens = new HashMap<>();
        opens.put("clip", ClipListActivity.class.getName());
        opens.put("profile", ProfileActivity.class.getName());
        opens.put("show", ClipListActivity.class.getName());
        opens.put("schedule", SelectSegmentActivity.class.getName());
        opens.put("hashtag", ClipListActivity.class.getName());
        Set<String> opened = new HashSet<>();
        int clipHeader = -1;
        // Walks the rows between the header and footer views, skipping section header rows but
        // keeping the clip header's position for the view-all check.
        for (int pos = list.getHeaderViewsCount(); pos < adapter.getCount() - list.getFooterViewsCount(); pos++) {
            SearchEntry<?> entry = (SearchEntry<?>) list.getItemAtPosition(pos);
            if (entry.isHeader()) {
                if (entry.type.equals("clip")) {
                    clipHeader = pos;
                }
                continue;
            }
            opened.add(entry.type);
            // getNextStartedActivity consumes the intent it returns, so each row is checked
            // against the intent its own click started.
            list.performItemClick(null, pos, pos);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The type is the assertion message, so a failure names the row type, and a type
            // missing from the map fails because opens.get returns null.
            assertEquals(entry.type, opens.get(entry.type), next.getComponent().getClassName());
        }
        assertTrue(opened.toString(), opened.containsAll(Arrays.asList("clip", "profile", "show", "hashtag")));
        // Four clips: the section shows three, its count and "view all".
        TextView header = (TextView) adapter.getView(clipHeader, null, list).findViewById(R.id.text_title);
        // Four clips were created, so the header count reads (4) even though the section shows
        // only three rows.
        assertTrue(header.getText().toString(), header.getText().toString().endsWith("(4)"));
        adapter.getView(clipHeader, null, list).findViewById(R.id.button_action).performClick();
        Intent viewAll = shadowOf(activity).getNextStartedActivity();
        assertEquals(UniversalViewAllActivity.class.getName(), viewAll.getComponent().getClassName());
        assertEquals("clip", viewAll.getStringExtra(Intents.EXTRA_TYPE));
        // View all carries the section type and the query that was typed.
        assertEquals("kitchen", viewAll.getStringExtra(Intents.EXTRA_QUERY));

        UniversalViewAllActivity all = Robolectric.buildActivity(UniversalViewAllActivity.class, viewAll).setup().get();
        // One second of virtual time runs before the test waits for the four clips to load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView clips = all.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> ClipListTest.clipCount(clips) == 4);
        // The header count plus 3 gives the fourth and last clip.
        clips.performItemClick(null, clips.getHeaderViewsCount() + 3, 3);
        assertEquals(ClipListActivity.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noMatchAsksForAnotherSearchAndAFailureSaysItCouldNotLoad() {
        TestSupport.signUp("nomatch");
        MainActivity activity = startMain();
        ListView list = search(activity, "zzzz");
        // With no match the list gets a second header view that holds the try-again message, so a
        // header count of two shows the empty result has arrived.
        TestSupport.waitFor(() -> list.getHeaderViewsCount() == 2);
        // This view is kept and read again after the failing search, which shows that the same
        // header carries the error text.
        TextView message = list.findViewById(R.id.text_try_again);
        assertEquals(activity.getString(R.string.alert_refresh_universal_search), message.getText().toString());

        // With the API stopped the next search fails; the query is changed so that a new search
        // actually runs.
        server.api.stop();
        RkSearchView field = (RkSearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        field.setQuery("zzzzz", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> activity.getString(R.string.alert_unable_to_load).equals(message.getText().toString()));
    }

    @Test
    public void aFailedNextPageInViewAllSaysSoAndKeepsTheRows() {
        TestSupport.signUp("pager");
        // Twenty-one clips are one more than the first page of 20 that view all shows, so there is
        // a next page to fetch.
        ClipListTest.createClips(21, "#paging run");
        Intent viewAll = new Intent(RuntimeEnvironment.getApplication(), UniversalViewAllActivity.class)
                .putExtra(Intents.EXTRA_TYPE, "clip").putExtra(Intents.EXTRA_QUERY, "paging");
        UniversalViewAllActivity all = Robolectric.buildActivity(UniversalViewAllActivity.class, viewAll).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView clips = all.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> ClipListTest.clipCount(clips) == 20);

        server.api.stop();
        // The wrapped adapter holds only the clip rows, so index 19 is the last row of the first
        // page, with no header offset.
        ListAdapter rows = ((HeaderViewListAdapter) clips.getAdapter()).getWrappedAdapter();
        // Building the view of the last loaded row asks for the next page, as scrolling to the end
        // would, and with the API stopped that request fails.
        rows.getView(19, null, clips);
        TestSupport.waitFor(() -> all.getString(R.string.toast_universal_search_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The 20 rows already loaded are still there after the failure.
        assertEquals(20, ClipListTest.clipCount(clips));
    }

    @Test
    public void viewAllLoadsTheNextPageAfterTheScreenIsRecreated() {
        TestSupport.signUp("rotator");
        ClipListTest.createClips(21, "#paging turn");
        Intent viewAll = new Intent(RuntimeEnvironment.getApplication(), UniversalViewAllActivity.class)
                .putExtra(Intents.EXTRA_TYPE, "clip").putExtra(Intents.EXTRA_QUERY, "paging");
        ActivityController<UniversalViewAllActivity> controller =
                Robolectric.buildActivity(UniversalViewAllActivity.class, viewAll).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> ClipListTest.clipCount(controller.get().findViewById(android.R.id.list)) == 20);

        // The device turns: the list comes back from the saved state, then the user scrolls on.
        controller.recreate();
        ListView clips = controller.get().findViewById(android.R.id.list);
        // The test does not wait here: right after recreate the 20 rows are already there.
        assertEquals(20, ClipListTest.clipCount(clips));
        ((HeaderViewListAdapter) clips.getAdapter()).getWrappedAdapter().getView(19, null, clips);
        // A loading footer appears as soon as the next page is requested and is removed when the
        // page arrives, which brings the count to 21.
        assertEquals(1, clips.getFooterViewsCount());
        TestSupport.waitFor(() -> clips.getFooterViewsCount() == 0);
        assertEquals(21, ClipListTest.clipCount(clips));
    }
}
