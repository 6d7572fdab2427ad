/*
 * Shows the page named by EXTRA_URL in a full-screen WebView without an action bar. Ordinary links
 * load in the same view, and mailto links are handed to an outside app.
 */
package tv.obdaria.android.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.clip.Intents;

import host.BaseActivity;

import tv.obdaria.android.R;

import app.api.AppUtils;

public final class WebActivity extends BaseActivity
{
    private static final String TAG = AppUtils.buildLogTag(WebActivity.class);

    @Override
    protected void onCreate(Bundle savedState)
    {
        // Set before super.onCreate so that the base class sees it while it builds the screen.
        actionBarEnabled = false;
        super.onCreate(savedState);

        WebView view = new WebView(this);
        setContentView(view);

        view.setWebViewClient(new MailLinkWebClient());
        // Form data typed into pages isn't stored by the WebView.
        view.getSettings().setSaveFormData(false);
        view.loadUrl(getIntent().getStringExtra(Intents.EXTRA_URL));
    }

    private class MailLinkWebClient extends WebViewClient
    {
        /**
         * Any URL containing mailto: goes to an ACTION_VIEW intent and the activity closes, and if
         * no app handles it a toast shows and the page stays. Every other URL loads in this same
         * view and true is returned.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean retVal;

            // If mailto link, then open in proper mail app
            if (url.contains("mailto:"))
            {
                retVal = false;
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                    finish();
                }
                catch (ActivityNotFoundException e)
                {
                    Log.e(TAG, "Error loading email app", e);
                    AppUtils.showShortToast(R.string.toast_load_email_client_failed);
                }
            }
            else
            {
                view.loadUrl(url);
                retVal = true;
            }
            return retVal;
        }
    }
}
