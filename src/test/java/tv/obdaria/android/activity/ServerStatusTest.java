/*
 * Checks that the minimum Android version the server reports decides whether the app must upgrade.
 * ConnectActivity is started against the test server twice. The first time, the server's minimum
 * equals the app's own version, and neither a dialog nor an upgrade broadcast may appear. The
 * second time, the minimum is above the app's version, and a dialog that cannot be cancelled must
 * show, with exactly one broadcast. Its OK button must then open the store page and finish only
 * the activity that showed it.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;

import app.api.NetworkMonitor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** On start the server status is fetched; an app older than android_min_version must upgrade. */
@RunWith(RobolectricTestRunner.class)
public class ServerStatusTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    /**
     * Counts upgrade broadcasts. It is a fresh zero for each test, because JUnit builds a new
     * instance of the class per test method.
     */
    private final int[] upgradeBroadcasts = new int[1];

    @Before
    public void listenForUpgrade() {
        // The receiver is registered before any activity starts, so the broadcast sent when the
        // server status is handled cannot be missed.
        NetworkMonitor.registerUpdateReceiver(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                upgradeBroadcasts[0]++;
            }
        });
    }

    @Test
    public void anAppBelowTheMinimumVersionIsToldToUpgrade() throws Exception {
        // The app's own version (1.0) is enough: nothing shows.
        server.api.setAndroidMinVersion("1.0");
        ConnectActivity current = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // There is no event to wait for when nothing should happen, so this polls 20 times at 50
        // ms, about one second. Each pass idles the main looper so a fetched status would be
        // handled, and asserts that no dialog has appeared yet.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(ShadowDialog.getLatestDialog());
        }
        assertEquals(0, upgradeBroadcasts[0]);

        // "1.10" is newer than "1.9", and both are newer than the app.
        server.api.setAndroidMinVersion("1.10");
        ConnectActivity old = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // The second activity fetches the raised minimum; the dialog appears only once that
        // response has been handled.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(old.getString(R.string.alert_force_upgrade), shadowOf(notice).getMessage().toString());
        assertFalse(shadowOf(notice).isCancelable());
        assertEquals(1, upgradeBroadcasts[0]);

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // OK opens the store entry through the application context, so the intent is read from the
        // application's shadow.
        assertEquals(Uri.parse("market://details?id=tv.obdaria.android"), store.getData());
        assertTrue(old.isFinishing());
        // Only the activity that showed the notice finishes; the earlier activity, which saw an
        // acceptable version, is left running.
        assertFalse(current.isFinishing());
    }
}
