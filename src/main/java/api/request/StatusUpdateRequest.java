/*
 * Posts a status text to the Twitter status-update endpoint with an OAuth Authorization header
 * that TwitterOAuth builds from the consumer key and secret. getHeaders signs the status, and
 * getParams supplies the same field as the form body. The response body is ignored, and the
 * listener gets null.
 */
package api.request;

import android.util.Pair;

import app.api.TwitterOAuth;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class StatusUpdateRequest extends Request<Void> {

	private final Response.Listener<Void> listener;
	private final String status;
	private final String consumerKey;
	private final String consumerSecret;


	public StatusUpdateRequest(String status, String consumerKey, String consumerSecret, Response.Listener<Void> onSuccess,
							   Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.twitter.com/1.1/statuses/update.json",
				errorListener);

		this.listener = onSuccess;
		this.status = status;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	@Override
	protected Response<Void> parseNetworkResponse(NetworkResponse response) {
		return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(Void response) {
		listener.onResponse(response);
	}

	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		// The status is signed here and posted by getParams(). Both read the same field, so the signature
		// covers exactly the text that is sent.
		String authHeader = TwitterOAuth.buildAuthorizationHeader(
				"https://api.twitter.com/1.1/statuses/update.json",
				"POST",
				Collections.singletonList(new Pair<>("status", status)),
				consumerKey,
				consumerSecret
		);

		// A null header aborts the request with AuthFailureError, which Volley reports to the
		// error listener instead of sending the request unsigned.
		if (authHeader == null) {
			throw new AuthFailureError("Failed to generate auth header");
		}

		headers.put("Authorization", authHeader);
		return headers;
	}

	@Override
	protected Map<String, String> getParams() {
		// Volley form-encodes this map into the POST body, so the status "hi there" is sent as
		// status=hi+there.
		return Collections.singletonMap("status", status);
	}
}
