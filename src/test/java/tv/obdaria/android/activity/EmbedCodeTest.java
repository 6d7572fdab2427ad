/*
 * Tests the embed code screen for a clip created on the server, opened with
 * Intents.embedCodeIntent. The fetch is asynchronous, so the tests wait for either the code text
 * or the screen finishing. On success, the code names the clip's media path and the copy button
 * puts that exact text on the clipboard with a toast. With the API stopped, a failure toast
 * appears, the code view stays empty and the screen closes.
 */
package tv.obdaria.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import app.clip.Intents;

import model.Clip;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.obdaria.android.R;
import tv.obdaria.android.TestSupport;

/** Job: a clip's embed code (share menu, "embed"): fetched, shown, copied to the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class EmbedCodeTest {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /**
     * Runs inside the server rule, so the sign-up reaches a running server.
     */
    @Before
    public void setUp() {
        TestSupport.signUp("embedder");
    }

    @Test
    public void embedCodeIsFetchedShownAndCopied() {
        Clip clip = ClipListTest.createClip("embed me");
        EmbedCodeActivity activity = Robolectric.buildActivity(EmbedCodeActivity.class,
                Intents.embedCodeIntent(clip)).setup().get();
        TextView code = activity.findViewById(R.id.text_embed_code);
        TextView copy = activity.findViewById(R.id.button_copy_code);
        TestSupport.waitFor(() -> code.getText().length() > 0);
        // Passing the code as the message shows the actual text when the check fails.
        assertTrue(code.getText().toString(), code.getText().toString().contains("/media/clips/" + clip.id));
        assertTrue(copy.isEnabled());

        // The clipboard must then hold exactly the displayed code.
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.toast_copy_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedFetchShowsTheToastAndCloses() {
        Clip clip = ClipListTest.createClip(null);
        // The API stops after the clip exists, so only the screen's own fetch fails.
        server.api.stop();
        EmbedCodeActivity activity = Robolectric.buildActivity(EmbedCodeActivity.class,
                Intents.embedCodeIntent(clip)).setup().get();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.toast_get_embed_code_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((TextView) activity.findViewById(R.id.text_embed_code)).getText().length());
    }
}
