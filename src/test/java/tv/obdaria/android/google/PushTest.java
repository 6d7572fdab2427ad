/*
 * Robolectric tests that run the app's push handling against the TestSupport.Server rule: the
 * device token is registered once signed in and again on refresh, a message becomes a notification
 * with its own back stack, and nothing shows when the action is unknown, notifications are off or
 * no one is signed in. setUp puts a fixed Android ID in secure settings, and the tests then expect
 * that ID as gcm_device_id and in the server's device path. Robolectric only records started
 * services, so deliver sends the GCM broadcast, takes the intent the receiver started and runs
 * GcmMessageService with it by hand; the refresh test does the same for InstanceIdService and
 * GcmUpdateService. registeredOnServer answers by deleting the registration, so each true result
 * also removes it. inBackground must run before a delivery that should notify, and tearDown
 * destroys any MainActivity a test opened.
 */
package tv.obdaria.android.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.api.PrefsStore;
import app.clip.Intents;
import app.clip.Services;

import com.google.android.gms.iid.InstanceID;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;
import tv.obdaria.android.TestSupport;
import tv.obdaria.android.activity.ActivityListActivity;
import tv.obdaria.android.activity.ClipListActivity;
import tv.obdaria.android.activity.MainActivity;

/**
 * Job: push. The device registers its push token with the server once signed in, and again when
 * the token is refreshed; a push message shows a notification that opens the screen its action
 * names. (The badge a message puts on the main screen while it is in front: MainScreenTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private Application app;
    private String androidId;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's id, which a phone has from the start.
        androidId = "a1b2c3d4e5f60718";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Takes the resumed activity back through pause and stop before destroy, the order
            // Android's lifecycle runs, so no screen stays in front for later tests.
            main.pause().stop().destroy();
        }
    }

    /** No screen of the app is in front (earlier tests in this JVM may have left one resumed). */
    private static void inBackground() throws Exception {
        // The counter is a private static field, so setAccessible is needed and setInt takes null
        // as the instance; zero means no screen is resumed.
        java.lang.reflect.Field resumed = RkApplication.class.getDeclaredField("resumedActivityCount");
        resumed.setAccessible(true);
        resumed.setInt(null, 0);
    }

    private static String token() throws Exception {
        return InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken("YOUR_GCM_SENDER_ID", "GCM");
    }

    /** Whether the server knows this device: deleting its registration succeeds (a test's own call). */
    public static boolean registeredOnServer(String androidId) {
        try {
            // TestSupport.api reports a failed answer as an AssertionError, which is read here as
            // not registered; any other exception fails the test instead.
            TestSupport.api("DELETE", "/api/v3/devices/android/" + androidId + "/", null);
            return true;
        } catch (AssertionError notFound) {
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A push arrives as the system delivers it: the broadcast, handed on to the listener service. */
    private void deliver(String... extras) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Extras come as key, value pairs: deliver("action", "3", "clip_id", "12") puts action=3
        // and clip_id=12; an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(push);
        // The wait covers a receiver that starts the service later; peek leaves the intent queued,
        // and getNextStartedService then takes it off.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric does not run a started service, so it is created and given the intent here
        // with flags 0 and start id 1.
        Robolectric.buildService(GcmMessageService.class, service).create().startCommand(0, 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void deviceRegistersOnceSignedInAndAgainWhenTheTokenRefreshes() throws Exception {
        TestSupport.signUp("pusher");
        PrefsStore.putBoolean("clip_overlay", true);
        TestSupport.simulateLocation(0, 0);

        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The token is stored some time after setup returns, so the test waits for it before
        // comparing.
        TestSupport.waitFor(() -> PrefsStore.getString("gcm_reg_id", null) != null);
        String first = token();
        assertEquals(first, PrefsStore.getString("gcm_reg_id", null));
        assertEquals(androidId, PrefsStore.getString("gcm_device_id", null));
        // This check deletes the registration, so the later check can pass only if the update
        // service registered the device again.
        assertTrue(registeredOnServer(androidId));

        // A new token: the listener service hands the registration to the update service.
        InstanceID.getInstance(app).deleteToken("YOUR_GCM_SENDER_ID", "GCM");
        // InstanceIdService is expected to register nothing itself but to start GcmUpdateService,
        // which is then run by hand with start id 2.
        Robolectric.buildService(InstanceIdService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(GcmUpdateService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(GcmUpdateService.class, update).create().startCommand(0, 2);
        // Using first as the default keeps the wait going while the key is missing as well as
        // while it is unchanged.
        TestSupport.waitFor(() -> !first.equals(PrefsStore.getString("gcm_reg_id", first)));
        assertEquals(token(), PrefsStore.getString("gcm_reg_id", null));
        assertTrue(registeredOnServer(androidId));
    }

    @Test
    public void aPushMessageShowsANotificationThatOpensItsScreen() throws Exception {
        TestSupport.signUp("notified");
        inBackground();
        deliver("message", "pusher posted a clip", "action", "3", "clip_id", "12");
        TestSupport.waitFor(() -> notifications().size() == 1);
        Notification notice = notifications().get(0);
        assertEquals("pusher posted a clip", shadowOf(notice).getContentText().toString());
        assertTrue((shadowOf(notice.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        // The saved intents form the back stack: the first is the bottom screen, MainActivity on
        // tab 2, and the last is the one that opens on top.
        Intent[] stack = shadowOf(notice.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(2, stack[0].getIntExtra(Intents.EXTRA_TAB, -1));
        Intent clip = stack[stack.length - 1];
        assertEquals(ClipListActivity.class.getName(), clip.getComponent().getClassName());
        assertEquals("12", clip.getStringExtra(Intents.EXTRA_ID));

        // A second message before they are seen: one notification counting both, opening the
        // activity list.
        deliver("message", "someone followed you", "action", "1");
        // The wait is on the title because the first notification already satisfies size() == 1;
        // only the count title, formatted with 2, shows that the two messages were merged.
        TestSupport.waitFor(() -> notifications().size() == 1
                && notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                        .equals(app.getString(R.string.label_notification_count, 2)));
        PendingIntent counted = notifications().get(0).contentIntent;
        assertTrue((shadowOf(counted).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        Intent[] opened = shadowOf(counted).getSavedIntents();
        assertEquals(ActivityListActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
    }

    @Test
    public void messagesWithAnUnknownActionOrWithNotificationsOffOrSignedOut() throws Exception {
        // Signed out: the device is dropped on the server, and a token refresh registers nothing.
        deliver("message", "stale", "action", "1");
        Robolectric.buildService(InstanceIdService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        // deliver already took the message service's intent off the queue, so null here means the
        // refresh started no GcmUpdateService.
        assertNull(shadowOf(app).getNextStartedService());

        TestSupport.signUp("quiet");
        inBackground();
        // Registers the device straight through the API, so there is a registration for the muted
        // message to remove later.
        TestSupport.api("POST", "/api/v3/devices/android/",
                "{\"device_id\": \"" + androidId + "\", \"registration_id\": \"push-token\"}");
        deliver("message", "what is this", "action", "9");
        // The unknown action 9 is still counted by the location controller, but the test expects
        // no notification for it.
        TestSupport.waitFor(() -> Services.getLocationController().getMessageCount() == 1);
        assertTrue(notifications().isEmpty());

        // Notifications turned off: nothing shows, and the server forgets the device.
        Services.getLocationController().clearMessages();
        PrefsStore.putBoolean(app.getString(R.string.preference_key_notifications), false);
        deliver("message", "muted", "action", "1");
        TestSupport.waitFor(() -> !registeredOnServer(androidId));
        assertEquals(0, Services.getLocationController().getMessageCount());
        assertTrue(notifications().isEmpty());
    }
}
