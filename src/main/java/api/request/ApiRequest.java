/*
 * Base class for the app's Volley requests. It holds the query and form parameters, the listener
 * and, for token-authenticated requests, the activity. Subclasses pick an auth type by overriding
 * getAuthType, which both the constructor and getHeaders read. They add parameters with putParam
 * or putFormParam before the request is queued; getUrl then appends the query string and getParams
 * supplies the form fields. Error delivery may show an alert whose OK button logs the user out,
 * and cancel drops the listener and activity so late results are discarded.
 */
package api.request;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.api.AppUtils;
import app.clip.Services;
import errors.ApiErrors;
import app.net.AppRetryPolicy;
import host.BaseActivity;
import tv.obdaria.android.R;

/**
 * Wrapper for {@link Request} which implements common API behaviors.
 * 
 * @param <T> response type
 */
public abstract class ApiRequest<T> extends Request<T> {
	private static final String LOG_TAG = AppUtils.buildLogTag(ApiRequest.class);

	/**
	 * Set only when getAuthType returns 2, and cleared by cancel; while it is non-null,
	 * deliverError may show an alert.
	 */
	private BaseActivity context;
	/**
	 * Form fields returned by getParams; null until the first putFormParam call.
	 */
	private HashMap<String, String> formParams;
	/**
	 * Query parameters that getUrl appends; when null or empty the URL is returned unchanged.
	 */
	private HashMap<String, String> params;
	/**
	 * Kept here so that cancel can clear it and deliverResponse then skips delivery.
	 */
	private Response.Listener<T> listener;

	/**
	 * Construct this request.
	 * 
	 * @param path     path / url for request (no query string)
	 * @param method   HTTP method
	 * @param listener Listener that receives the parsed response
	 * @param errorListener  errors callback
	 */
	public ApiRequest(String path, int method, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(path, method, listener, errorListener, null);
	}

	@Override
	public final String getUrl() {
		final String url = super.getUrl();
		if (params == null || params.isEmpty()) {
			return url;
		}

		final String charset = getParamsEncoding();
		// HashMap order is unspecified, so the same entries may appear in any order; time_zone
		// "New York" and scope "live" can give ?time_zone=New+York&scope=live or the reverse,
		// because URLEncoder turns spaces into plus signs.
		final Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();

		final StringBuilder encodedParams = new StringBuilder(256);
		encodedParams.append(url);
		encodedParams.append("?");

		try {
			// pull first entry
			Map.Entry<String, String> entry = iter.next();
			encodedParams.append(URLEncoder.encode(entry.getKey(), charset));
			encodedParams.append('=');
			encodedParams.append(URLEncoder.encode(entry.getValue(), charset));

			// and the rest
			while (iter.hasNext()) {
				encodedParams.append("&");
				entry = iter.next();
				encodedParams.append(URLEncoder.encode(entry.getKey(), charset));
				encodedParams.append('=');
				encodedParams.append(URLEncoder.encode(entry.getValue(), charset));
			}
		} catch (UnsupportedEncodingException uee) {
			// Rethrown unchecked because getUrl cannot declare the checked exception; the charset
			// comes from getParamsEncoding.
			throw new RuntimeException("Unsupported URL encoding " + charset, uee);
		}
		return encodedParams.toString();
	}

	/**
	 * Repeating a key replaces its earlier value; putParam below behaves the same way.
	 */
	protected void putFormParam(String key, String value) {
		if (formParams == null) {
			formParams = new HashMap<>();
		}
		formParams.put(key, value);
	}

	protected void putParam(String key, String value) {
		if (params == null) {
			params = new HashMap<>();
		}
		params.put(key, value);
	}

	/**
	 * The constructor calls this only for auth type 2, and the result must be an AppRetryPolicy
	 * because getHeaders casts it.
	 */
	protected RetryPolicy createRetryPolicy() {
		return new AppRetryPolicy();
	}
	
	/**
	 * @return
	 * The type of authentication this request needs: 2 sends the token for the context, 1 sends the stored token if any
	 */
	protected int getAuthType() {
		return 0;
	}
	
	@Override
	public final void cancel() {
		// After this, deliverResponse finds no listener and deliverError finds no activity, so
		// neither the success callback nor the alert runs.
		super.cancel();
		setTag(null);
		context = null;
		listener = null;
	}

	public final void setPageSize(int pageSize) {
		// setPageSize(20) adds page_size=20 to the query; zero and negative sizes are rejected.
		if (pageSize < 1) {
            throw new IllegalArgumentException("pageSize must be >= 1");
        }
		putParam("page_size", Integer.toString(pageSize));
	}

	@Override
	public final void deliverError(VolleyError error) {
		// Inspect for email verification or blocked user error and follow up
		if (this.context != null) {
			final int errorCode = ApiErrors.errorCode(error);
			switch (errorCode) {
			case 7:
			case 6:
				// Code 7 shows the unverified email text and code 6 the blocked user text.
				final int alertTextId = (errorCode == 7) ? R.string.alert_unverified_email
					: R.string.alert_user_blocked;

				new AlertDialog.Builder(context)
					.setMessage(alertTextId)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> onAlertOkClicked(dialog, which))
					.show();
				break;
			}
		}
		super.deliverError(error);
	}

	private static void onAlertOkClicked(DialogInterface dialog, int which) {
		Services.getUserSettings().logout();
	}

	@Override
	protected final void deliverResponse(T t) {
		final Response.Listener<T> listener = this.listener;
		if (listener != null) {
			listener.onResponse(t);
		}
	}

	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError {
		// A new map on every call; entries added through putFormParam are not included.
		final Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		// Type 2 fetches the token for the stored activity and also gives it to the retry policy;
		// type 1 reads any token already stored and leaves the header out when there is none; any
		// other value sends only Accept.
		final int authType = getAuthType();
		if (authType == 2) {
			final String token = Services.getUserSettings().getAuthToken(context);
			// The cast works only while the policy is the one createRetryPolicy installed; if a
			// type 2 subclass replaces it with another RetryPolicy class, this line throws
			// ClassCastException.
			final AppRetryPolicy policy = (AppRetryPolicy)getRetryPolicy();
			policy.setToken(token);
			headers.put("Authorization", "Bearer " + token);
		} else if (authType == 1) {
			final String token = Services.getUserSettings().peekAuthToken();
			if (token != null) {
				headers.put("Authorization", "Bearer " + token);
			}
		}
		return headers;
	}

	@Override
	protected final Map<String, String> getParams() {
		// Volley's default getBody encodes these as a form body; subclasses that override getBody,
		// such as BodyApiRequest, never send them.
		return formParams;
	}

	public ApiRequest(String path, int method, Response.Listener<T> listener, Response.ErrorListener errorListener, BaseActivity context) {
		super(method, path, errorListener);

		this.listener = listener;
		// getAuthType runs while the subclass is still being built, so overrides must return a
		// value without reading subclass fields.
		if (getAuthType() == 2) {
			setRetryPolicy(createRetryPolicy());
			try {
				this.context = context;
			} catch (ClassCastException e) {
				Log.e(LOG_TAG, "Non activity context passed to request", e);
			}
		}
	}
}
