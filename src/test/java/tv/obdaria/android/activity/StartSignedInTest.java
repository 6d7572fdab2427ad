/*
 * Builds ConnectActivity from a launcher intent after a sign-up and checks where it sends the
 * user. While the user settings are not marked initialized the next screen is WelcomeActivity, and
 * after setInitialized(true) it is MainActivity. Each call to launch builds a new activity, so the
 * second call sees the changed setting.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.clip.Services;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.obdaria.android.TestSupport;

/** The signed-in branches of the start: the launcher goes straight on to the welcome flow or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartSignedInTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    private Intent launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, launch).setup().get();
        // A signed-in launch never stays on the connect screen: it finishes, and the test checks
        // only the intent it started.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signedInUserGoesToTheWelcomeFlowUntilItIsDoneThenToMain() {
        TestSupport.signUp("starter");
        assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());

        Services.getUserSettings().setInitialized(true);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
