/*
 * Runs a provider's sign-in page in a WebView and returns the parameters of its callback redirect
 * as the activity result. onCreate reads the provider from the intent, builds the authorize URL,
 * rewrites it through SessionStore when an external base is set, and loads it.
 * RedirectWebViewClient uses the same provider field to choose which redirect prefix to catch. On
 * a match it parses the query, sets RESULT_OK and finishes, while an unknown provider ends with
 * RESULT_CANCELED.
 */
package tv.obdaria.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.api.AppUtils;
import app.api.RedditSession;
import app.clip.Intents;

import host.BaseActivity;

import storage.SessionStore;

import tv.obdaria.android.R;

public final class OauthActivity extends BaseActivity
{
	private static final String TAG = AppUtils.buildLogTag(OauthActivity.class);

	/**
	 * Set once in onCreate before the page loads. The client checks it together with the URL
	 * prefix, so a redirect meant for the other provider loads like any other page.
	 */
	private int provider;

	private class RedirectWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true stops the WebView from loading the redirect target. Any URL that
			// doesn't match returns false and loads as usual.
			boolean handled = false;
			if(provider == 2 && url.startsWith("https://app.example"))
			{
				String token = null, verifier = null;

				Log.i(TAG, "Twitter redirect");

				Uri uri = Uri.parse(url);
				// The encoded query keeps its percent escapes, so values go back exactly as they
				// were sent: oauth_token=ab%2Bc gives the token ab%2Bc, not ab+c.
				String query = uri.getEncodedQuery();
				if(query != null)
				{
					for(String param : query.split("&"))
					{
						int equal = param.indexOf("=");
						// The name ends at the first '=' and the value keeps the rest, so code=a=b
						// gives the name code and the value a=b.
						String name = param.substring(0, equal);
						String value = param.substring(equal + 1);
						if(name.equals("oauth_token"))
						{
							token = value;
							continue;
						}
						if(name.equals("oauth_verifier"))
						{
							verifier = value;
							continue;
						}
					}
				}

				// A missing parameter stays null, but the result is still RESULT_OK, so callers
				// must check each extra.
				Intent result = new Intent().putExtra(Intents.EXTRA_TOKEN, token).putExtra(Intents.EXTRA_VERIFIER, verifier);
				setResult(RESULT_OK, result);
				finish();
				handled = true;
			}
			else if(provider == 3 && url.startsWith("http://www.app.example"))
			{
				String state = null, code = null, error = null;

				Log.i(TAG, "Reddit redirect");

				Uri uri = Uri.parse(url);
				String query = uri.getEncodedQuery();
				if(query != null)
				{
					for(String param : query.split("&"))
					{
						int equal = param.indexOf("=");
						String name = param.substring(0, equal);
						String value = param.substring(equal + 1);
						// Names other than these three are ignored, and a repeated name keeps its
						// last value.
						switch(name)
						{
						case "error":
							error = value;
							break;

						case "state":
							state = value;
							break;

						case "code":
							code = value;
							break;
						}
					}
				}

				// state is handed back as it arrived; nothing here compares it with the state sent
				// in onCreate.
				Intent result = new Intent().putExtra(Intents.EXTRA_ERROR, error).putExtra(Intents.EXTRA_CODE, code)
					.putExtra(Intents.EXTRA_STATE, state);
				setResult(RESULT_OK, result);
				finish();
				handled = true;
			}
			return handled;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		actionBarEnabled = false;
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);

		webView.setWebViewClient(new RedirectWebViewClient());

		WebSettings settings = webView.getSettings();
		settings.setSaveFormData(false);

		String url = null;
		Intent intent = getIntent();
		provider = intent.getIntExtra(Intents.EXTRA_PROVIDER, 0);
		if(provider == 2)
		{
			Log.i(TAG, "Twitter");
			String token = intent.getStringExtra(Intents.EXTRA_TOKEN);
			url = "https://api.twitter.com/oauth/authenticate?oauth_token=" + token;
		}
		else if(provider == 3)
		{
			Log.i(TAG, "Reddit");
			settings.setUserAgentString(RedditSession.userAgent);
			String state = intent.getStringExtra(Intents.EXTRA_STATE);
			url = new StringBuilder(256).append("https://www.reddit.com/api/v1/authorize.compact")
				.append("?client_id=").append(RedditSession.getClientId())
				.append("&response_type=code&state=").append(state)
				.append("&redirect_uri=").append("http://www.app.example")
				.append("&duration=permanent&scope=identity,read,submit").toString();
		}
		else
		{
			Log.e(TAG, "No provider");
		}

		// As in the request queue, a non-empty external_api_base_url sends the sign-in page to
		// <base>/<host><path> instead of the provider's own host.
		String externalBase = getString(R.string.external_api_base_url);
		if(url != null && !externalBase.isEmpty())
		{
			url = SessionStore.rewriteExternalUrl(externalBase, url);
		}

		if(url != null)
		{
			webView.loadUrl(url);
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
