/*
 * Tests logging out from the settings screen. @Before fixes the device id, signs up, marks the
 * user initialized, keeps the auth token and opens settings. askToLogOut() clicks log-out and
 * returns the confirm dialog, and assertBackAtConnect() waits for the session to end, then checks
 * that the account is gone and the connect screen started. deleteDevice() asks the server
 * directly, with the kept token, whether the device is still registered.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.clip.Services;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Log out from Settings: the device is unregistered, the account removed, the app back at connect. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private static final String DEVICE = "device-8";
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();
    private SettingsActivity settings;
    private String token;

    @Before
    public void openSettings() {
        // Fixes ANDROID_ID to DEVICE, the id the test registers the device under and later deletes
        // it by.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        TestSupport.signUp("leaver");
        Services.getUserSettings().setInitialized(true);
        // Kept for deleteDevice, which calls the server outside the app.
        token = Services.getUserSettings().peekAuthToken();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The server still knows the device when a delete of it is accepted. */
    private int deleteDevice() throws Exception {
        // Returns the HTTP status of a DELETE on this device; 404 means the server no longer has
        // it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/v3/devices/android/" + DEVICE + "/").openConnection();
        c.setRequestMethod("DELETE");
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c.getResponseCode();
    }

    private AlertDialog askToLogOut() {
        settings.findViewById(R.id.text_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.alert_confirm_logout), shadowOf(confirm).getMessage().toString());
        return confirm;
    }

    private void assertBackAtConnect() {
        TestSupport.waitFor(() -> !Services.getUserSettings().isLoggedIn());
        // Idling the main looper runs the work queued by logout, such as starting the connect
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // No account of the app's type remains.
        assertEquals(0, accounts.getAccountsByType(settings.getString(R.string.account_type)).length);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutUnregistersTheDeviceAndReturnsToConnect() throws Exception {
        // Registers the device first so logout has a device to unregister.
        TestSupport.api("POST", "/api/v3/devices/android/", "{\"device_id\":\"" + DEVICE + "\",\"registration_id\":\"push-8\"}");
        askToLogOut().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertBackAtConnect();
        // A 404 shows that logout already removed the device.
        assertEquals(404, deleteDevice());
    }

    @Test
    public void cancelKeepsTheSessionAndAnUnknownDeviceStillLogsOut() {
        askToLogOut().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's click handling finish before the session is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Services.getUserSettings().isLoggedIn());
        assertFalse(settings.isFinishing());

        // The server knows no device for this user: it refuses the delete, the account goes anyway.
        askToLogOut().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertBackAtConnect();
    }
}
