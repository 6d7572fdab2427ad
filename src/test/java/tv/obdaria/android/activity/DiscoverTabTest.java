/*
 * Exercises the discover tab of MainActivity, which is the DiscoverFragment on pager page 1. The
 * tests check that entries come from the server and each opens ClipListActivity with its Discover
 * extra, that the list reloads after 24 hours of looper time, that a failed load shows a message
 * and is retried after ten minutes, and that a reload falling due while the app is paused waits
 * until it resumes. Entry positions are always offset by the list's header count, because a
 * failure message adds a header row. Every test sets the clip_overlay preference before building
 * the activity.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.api.PrefsStore;
import app.clip.Intents;
import app.discover.DiscoverFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import model.Discover;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.TestSupport;

/** Job: the discover tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTabTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private static ListView discoverList(MainActivity activity) {
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        return TestSupport.fragment(activity, DiscoverFragment.class).requireView().findViewById(android.R.id.list);
    }

    private static Discover entryAt(ListView list, int row) {
        // Row 0 is the first entry after the header rows.
        return (Discover) list.getItemAtPosition(list.getHeaderViewsCount() + row);
    }

    private static MainActivity startMain(String user) {
        TestSupport.signUp(user);
        PrefsStore.putBoolean("clip_overlay", true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void entriesComeFromTheServerEachOpensItsClipsAndTheyReloadDaily() {
        MainActivity activity = startMain("discoverer");
        ListView list = discoverList(activity);
        ListAdapter adapter = list.getAdapter();
        // With no clips yet, exactly one entry follows the headers.
        TestSupport.waitFor(() -> adapter.getCount() == list.getHeaderViewsCount() + 1);
        // Before any clip there is only the new-clips entry, which opens the feed.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClipListActivity.class.getName(), next.getComponent().getClassName());
        // The new-clips entry has no query, like the Discover that ClipListTest builds to open the
        // feed.
        assertNull(((Discover) next.getParcelableExtra(Intents.EXTRA_DISCOVER)).query);

        // A day later the list is fetched again and holds the tags of the new clip.
        ClipListTest.createClip("for discover");
        // Advances the main looper's clock a full day, so the daily reload runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        TestSupport.waitFor(() -> adapter.getCount() > list.getHeaderViewsCount() + 1);
        // Row 1 is the first entry after the new-clips one.
        Discover tag = entryAt(list, 1);
        assertTrue(tag.query.toString(), tag.query.toString().contains("/api/v3/clips/?tag="));
        // The list on screen shows the new entry in its row.
        shadowOf(Looper.getMainLooper()).idle();
        // A child index is the adapter position minus the first visible position; with 2 headers,
        // first visible 0 and row 1, that is child 3.
        int shown = list.getHeaderViewsCount() + 1 - list.getFirstVisiblePosition();
        assertTrue(list.getChildCount() > shown);
        assertEquals(tag.title, ((TextView) list.getChildAt(shown).findViewById(R.id.text_title)).getText().toString());
        // The same adapter position as above, with id 1, should open a list carrying that entry's
        // title.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(tag.title, ((Discover) next.getParcelableExtra(Intents.EXTRA_DISCOVER)).title);
    }

    @Test
    public void aFailedLoadSaysSoAndIsRetriedTenMinutesLater() {
        TestSupport.signUp("offlinediscover");
        ClipListTest.createClip("for discover");
        PrefsStore.putBoolean("clip_overlay", true);
        server.api.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = discoverList(activity);
        // A second header row appears when the failure message is added.
        TestSupport.waitFor(() -> list.getHeaderViewsCount() == 2);
        TextView message = list.findViewById(R.id.text_try_again);
        assertEquals(activity.getString(R.string.alert_unable_to_load), message.getText().toString());

        // A new server is started in place of the stopped one, then a user signs up on it and
        // makes a clip.
        server.api = TestSupport.startServer();
        TestSupport.signUp("offlinediscover2");
        ClipListTest.createClip("for discover");
        // Ten minutes of looper time triggers the retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TestSupport.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 2);
    }

    @Test
    public void aReloadDueInTheBackgroundWaitsForTheReturn() throws Exception {
        // Activities of earlier tests in this process are never paused: the app counts from none.
        Field resumed = RkApplication.class.getDeclaredField("resumedActivityCount");
        resumed.setAccessible(true);
        resumed.setInt(null, 0);
        TestSupport.signUp("backgrounder");
        PrefsStore.putBoolean("clip_overlay", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = discoverList(main.get());
        TestSupport.waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 1);

        ClipListTest.createClip("for discover");
        main.pause();
        // A day passes while the activity is paused, so the reload falls due in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        // Real time for any request that might have been sent to come back, followed by an idle to
        // deliver its result; the count must still show only the first entry.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getHeaderViewsCount() + 1, list.getAdapter().getCount());

        // Resuming is expected to run the reload that was held back.
        main.resume();
        TestSupport.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1);
    }
}
