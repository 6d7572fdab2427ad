package tv.obdaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.sentry.Sentry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.obdaria.android.activity.ConnectActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void appStartsOnTheConnectScreenWithItsSignInChoices() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class, launch).setup().get();

        assertNotNull(RkApplication.getInstance());
        assertTrue(Sentry.isEnabled());
        assertTrue(RkApplication.isInForeground());
        // Each id must resolve to a TextView in the launched layout; a missing one fails with a
        // null pointer rather than an assertion.
        for (int id : new int[] {R.id.text_twitter, R.id.text_facebook, R.id.text_login}) {
            TextView choice = activity.findViewById(id);
            assertEquals(View.VISIBLE, choice.getVisibility());
            assertTrue(choice.getText().length() > 0);
        }
        assertEquals(activity.getString(R.string.button_connect_twitter),
                ((TextView) activity.findViewById(R.id.text_twitter)).getText().toString());
    }
}
