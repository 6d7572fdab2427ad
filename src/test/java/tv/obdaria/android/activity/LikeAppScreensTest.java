/*
 * Follows the app-rating prompt through its screens, building each activity from the intent the
 * previous one started so the path matches a user's taps. The first test checks that liking leads
 * to the rate screen and the market: store link, and that not liking leads to the feedback
 * screen's email intent. The second makes activity resolution strict, with only a browser
 * registered for https, so the rate button falls back to the store's web page. It also checks that
 * the remaining buttons just finish without starting anything.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.obdaria.android.R;

/** The like-app prompt leads to rating in the store or to feedback by email. */
@RunWith(RobolectricTestRunner.class)
public class LikeAppScreensTest {

    /**
     * Returns the activity's next started intent, or null when it started none.
     */
    private static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void likingLeadsToTheStoreAndNotLikingToAFeedbackEmail() {
        Application app = RuntimeEnvironment.getApplication();
        LikeAppActivity like = Robolectric.buildActivity(LikeAppActivity.class).setup().get();
        like.findViewById(R.id.button_like_it).performClick();
        assertTrue(like.isFinishing());
        RateAppActivity rate = Robolectric.buildActivity(RateAppActivity.class, next(like)).setup().get();
        rate.findViewById(R.id.button_rate).performClick();
        // The store intent is read from the application's shadow, not from the rate activity's.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(rate.isFinishing());

        // A new LikeAppActivity is built because the first one has finished.
        like = Robolectric.buildActivity(LikeAppActivity.class).setup().get();
        like.findViewById(R.id.button_dont_like_it).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, next(like)).setup().get();
        feedback.findViewById(R.id.button_send_feedback).performClick();
        Intent email = next(feedback);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        // Recipient and subject both come from string resources.
        assertArrayEquals(new String[] {feedback.getString(R.string.email_feedback)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(feedback.getString(R.string.email_subject_feedback), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void withoutAStoreAppTheStorePageOpensInTheBrowserAndTheOtherButtonsJustClose() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        // Registers one browser activity and gives it a VIEW filter for https only.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With checkActivities on, starting an intent that nothing resolves fails, so the market:
        // link has no taker while the https page resolves to the browser.
        shadowOf(app).checkActivities(true);

        RateAppActivity rate = Robolectric.buildActivity(RateAppActivity.class).setup().get();
        rate.findViewById(R.id.button_rate).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());

        rate = Robolectric.buildActivity(RateAppActivity.class).setup().get();
        rate.findViewById(R.id.button_no).performClick();
        assertTrue(rate.isFinishing());
        LikeAppActivity like = Robolectric.buildActivity(LikeAppActivity.class).setup().get();
        like.findViewById(R.id.button_not_sure).performClick();
        assertTrue(like.isFinishing());
        // Not sure finishes the prompt without starting a next screen.
        assertNull(next(like));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.button_back).performClick();
        assertTrue(feedback.isFinishing());
        assertNull(next(feedback));
    }
}
