/*
 * Checks the given credentials with a GET to the verify-credentials endpoint, signed with an OAuth
 * header from TwitterOAuth. The returned user is parsed by ResponseParsers.parseTwitterUser, and
 * deliverResponse then passes it to the listener.
 */
package api.request;

import app.api.TwitterOAuth;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import model.TwitterUser;
import result.ResponseParsers;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the user for the given key and secret, parsed by ResponseParsers.parseTwitterUser.
 */
public final class VerifyCredentialsRequest extends Request<TwitterUser> {

	private final Response.Listener<TwitterUser> listener;
	private final String consumerKey;
	private final String consumerSecret;


	public VerifyCredentialsRequest(String consumerKey, String consumerSecret,
									Response.Listener<TwitterUser> onSuccess, Response.ErrorListener errorListener) {
		super(Method.GET, "https://api.twitter.com/1.1/account/verify_credentials.json",
				errorListener);

		this.listener = onSuccess;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	@Override
	protected Response<TwitterUser> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseTwitterUser(response);
	}

	@Override
	protected void deliverResponse(TwitterUser response) {
		listener.onResponse(response);
	}

	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		// The parameter list is null because this GET has no query or body parameters to sign. The
		// URL and method must match the ones passed to super, or the signature would cover a
		// different request.
		String authHeader = TwitterOAuth.buildAuthorizationHeader(
				"https://api.twitter.com/1.1/account/verify_credentials.json",
				"GET",
				null,
				consumerKey,
				consumerSecret
		);

		// A null header throws AuthFailureError, so Volley reports a failure to the error listener
		// rather than sending the request unsigned.
		if (authHeader == null) {
			throw new AuthFailureError("Failed to generate auth header");
		}

		headers.put("Authorization", authHeader);
		return headers;
	}
}
