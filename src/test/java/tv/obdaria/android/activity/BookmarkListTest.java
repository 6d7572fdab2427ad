/*
 * Tests the bookmarks screen backed by the shared BookmarkStore. setUp waits until the store has
 * loaded its list. Each test adds bookmarks directly, builds the screen, and calls populateItems
 * so row views exist for getChildAt. rows reads the adapter items' private bookmark and
 * sectionTitle fields by reflection and turns each into a string, and positionOf searches that
 * list. The tests cover grouping and order, the expiry label, opening a row, delete confirmation,
 * the expired-bookmark dialog, and the empty view.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.api.BookmarkStore;
import app.clip.Intents;
import app.clip.Services;
import model.Schedule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/**
 * Job: the bookmarks list (action-bar bookmarks on the main screen): saved schedules grouped by
 * channel with their expiry, open one, delete one; an expired one shows the dialog and goes.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkListTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private BookmarkStore store;

    @Before
    public void setUp() {
        store = Services.getBookmarkStore();
        // The store returns null until it has loaded, and the tests read and add to it.
        TestSupport.waitFor(() -> store.getBookmarks() != null);
    }

    private static ListView list(BookmarkListActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** The rows the list shows: "# CHANNEL" for a section header, the schedule id for a bookmark. */
    private static List<String> rows(ListView list) throws Exception {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // An item with no bookmark field throws NoSuchFieldException, so every item must be a
            // row type that declares it; only a null item is mapped to a null entry.
            Field bookmark = row == null ? null : row.getClass().getDeclaredField("bookmark");
            if (bookmark != null) {
                bookmark.setAccessible(true);
                Field title = row.getClass().getDeclaredField("sectionTitle");
                title.setAccessible(true);
                BookmarkStore.Bookmark b = (BookmarkStore.Bookmark) bookmark.get(row);
                // A null bookmark marks a section header, shown with its channel title.
                rows.add(b == null ? "# " + title.get(row) : String.valueOf(b.schedule.id));
            } else {
                // A null entry is left in place so indexes still match list positions; it is
                // dropped before the order is compared.
                rows.add(null);
            }
        }
        return rows;
    }

    private static int positionOf(ListView list, Schedule schedule) throws Exception {
        return rows(list).indexOf(String.valueOf(schedule.id));
    }

    private static View rowView(ListView list, int position) {
        // getChildAt counts only on-screen children, so the position is offset by the first
        // visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void bookmarksAreGroupedByChannelOpenedAndDeleted() throws Exception {
        List<Schedule> live = TestSupport.liveSchedules();
        Schedule a = live.get(0), b = live.get(1);
        Schedule aEarlier = TestSupport.earlierSchedule(a, 1);
        // addBookmark returns 0 for a first add; adding the same schedule again returns 1, as the
        // expiry test shows.
        assertEquals(0, store.addBookmark(a, "America/New_York", null));
        assertEquals(0, store.addBookmark(b, "America/New_York", null));
        assertEquals(0, store.addBookmark(aEarlier, "America/New_York", null));

        BookmarkListActivity activity = Robolectric.buildActivity(BookmarkListActivity.class).setup().get();
        ListView list = list(activity);
        shadowOf(list).populateItems();

        // One section per channel, sorted by name, the newest bookmark of a channel first.
        List<String> expected = new ArrayList<>();
        // The channel whose name sorts first comes first. If a's station sorts before b's, the
        // expected list is "# a's station", a, aEarlier, "# b's station", b.
        Schedule first = a.station.name.compareTo(b.station.name) < 0 ? a : b;
        for (Schedule s : first == a ? new Schedule[] {a, b} : new Schedule[] {b, a}) {
            expected.add("# " + s.station.name);
            expected.add(String.valueOf(s.id));
            if (s == a) {
                expected.add(String.valueOf(aEarlier.id));
            }
        }
        List<String> shown = rows(list);
        // remove(Object) drops only the first null, so a second null row would make the comparison
        // fail.
        shown.remove(null);
        assertEquals(expected, shown);
        int posA = positionOf(list, a);
        // The minutes left of the hour a bookmark lives (rounded up when the screen came up).
        String expiry = ((TextView) rowView(list, posA).findViewById(R.id.text_expiration)).getText().toString();
        // Minutes left until one hour past the start, rounded up. For example, 34.5 minutes left
        // gives 35; the screen worked this out earlier, so one minute more is also accepted.
        int minutes = (int) Math.ceil((a.startTime + 3_600_000L - System.currentTimeMillis()) / 60000.0);
        assertTrue(expiry, expiry.equals(activity.getResources().getQuantityString(
                R.plurals.label_bookmark_expire_time, minutes, minutes)) || expiry.equals(activity.getResources()
                .getQuantityString(R.plurals.label_bookmark_expire_time, minutes + 1, minutes + 1)));

        // Opening a bookmark starts segment selection with it.
        list.performItemClick(rowView(list, posA), posA, posA);
        // Clicking a row starts segment selection and passes the bookmark as an extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectSegmentActivity.class.getName(), next.getComponent().getClassName());
        BookmarkStore.Bookmark opened = next.getParcelableExtra(Intents.EXTRA_BOOKMARK);
        assertEquals(a.id, opened.schedule.id);

        // Deleting one that has not expired asks first.
        rowView(list, posA).findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_delete_bookmark),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        // Three were added and one was deleted, leaving 2.
        assertEquals(2, store.getBookmarks().size());
        assertEquals(-1, positionOf(list, a));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void expiredBookmarkShowsTheDialogAndGoes() throws Exception {
        Schedule live = TestSupport.liveSchedules().get(0);
        // Two hours earlier on the same channel: past the one hour a bookmark lives.
        Schedule old = TestSupport.earlierSchedule(live, 4), older = TestSupport.earlierSchedule(live, 5);
        assertEquals(0, store.addBookmark(old, "America/New_York", null));
        // Adding the same schedule again returns 1 and stores no second copy: after older is
        // deleted, only 1 bookmark remains.
        assertEquals(1, store.addBookmark(old, "America/New_York", null));
        assertEquals(0, store.addBookmark(older, "America/New_York", null));

        BookmarkListActivity activity = Robolectric.buildActivity(BookmarkListActivity.class).setup().get();
        ListView list = list(activity);
        shadowOf(list).populateItems();
        int pos = positionOf(list, old);
        TextView expiry = rowView(list, pos).findViewById(R.id.text_expiration);
        assertEquals(activity.getString(R.string.label_bookmark_expired), expiry.getText().toString());

        // Deleting an expired one asks nothing.
        int posOlder = positionOf(list, older);
        rowView(list, posOlder).findViewById(R.id.button_delete).performClick();
        // No confirmation dialog appears, and the bookmark is removed at once.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, store.getBookmarks().size());
        // Rows shifted after the delete, so they are laid out again before positions are read.
        shadowOf(list).populateItems();
        pos = positionOf(list, old);

        // Opening it shows the dialog instead; closing the dialog removes it, and with no
        // bookmark left the screen closes.
        list.performItemClick(rowView(list, pos), pos, pos);
        // No screen is started for an expired bookmark.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.alert_bookmark_unavailable),
                ((TextView) dialog.findViewById(R.id.text_message)).getText().toString());
        dialog.findViewById(R.id.button_positive).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(store.getBookmarks().isEmpty());
        // Removing the last bookmark makes the screen finish itself.
        assertTrue(activity.isFinishing());

        // With no bookmarks the screen shows its empty view.
        BookmarkListActivity empty = Robolectric.buildActivity(BookmarkListActivity.class).setup().get();
        assertEquals(View.GONE, list(empty).getVisibility());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.layout_empty).getVisibility());
    }
}
