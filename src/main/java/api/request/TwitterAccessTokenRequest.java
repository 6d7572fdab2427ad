/*
 * Completes the OAuth access-token step by POSTing the verifier as a form parameter and signing it
 * in the Authorization header. The form-encoded reply is parsed into a TwitterAccessToken that
 * holds the token, secret and user id. getHeaders and getParams both read the verifier field, and
 * parseNetworkResponse produces the result that deliverResponse hands to the listener.
 */
package api.request;

import android.util.Pair;

import app.api.TwitterOAuth;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import model.TwitterAccessToken;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TwitterAccessTokenRequest extends Request<TwitterAccessToken> {

	private final Response.Listener<TwitterAccessToken> listener;
	private final String consumerKey;
	private final String consumerSecret;
	private final String verifier;


	public TwitterAccessTokenRequest(String consumerKey, String consumerSecret, String verifier,
									 Response.Listener<TwitterAccessToken> onSuccess, Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.twitter.com/oauth/access_token", errorListener);

		this.listener = onSuccess;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.verifier = verifier;
	}

	@Override
	protected Response<TwitterAccessToken> parseNetworkResponse(NetworkResponse response) {
		try {
			String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
			String parsed;
			parsed = new String(response.data, charset);
			// The body is key=value pairs joined by '&', for example
			// "oauth_token=t&oauth_token_secret=s&user_id=7", which gives token "t", secret "s"
			// and userId "7".
			String[] params = parsed.split("&");

			// Any key missing from the reply leaves its value as an empty string rather than null.
			String token = "";
			String secret = "";
			String userId = "";

			for (String param : params) {
				// Splitting at the first '=' keeps any later '=' inside the value, so
				// "oauth_token=a=b" gives the token "a=b". Values are stored as received, without
				// URL decoding.
				int separator = param.indexOf("=");
				String key = param.substring(0, separator);
				String value = param.substring(separator + 1);

				// Unknown keys are ignored. If a key appears twice, its last value wins.
				switch (key) {
					case "oauth_token":
						token = value;
						break;
					case "oauth_token_secret":
						secret = value;
						break;
					case "user_id":
						userId = value;
						break;
				}
			}
			TwitterAccessToken result = new TwitterAccessToken(token, secret, userId);

			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name makes the String constructor throw. The exception is
			// wrapped in a ParseError and returned rather than thrown.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(TwitterAccessToken response) {
		listener.onResponse(response);
	}

	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		// The verifier is signed here and also sent as the body by getParams(), so both must use the same
		// value.
		String authHeader = TwitterOAuth.buildAuthorizationHeader(
				"https://api.twitter.com/oauth/access_token",
				"POST",
				Collections.singletonList(new Pair<>("oauth_verifier", verifier)),
				consumerKey,
				consumerSecret
		);

		// A null header raises AuthFailureError, so the request fails through the error listener
		// instead of going out unsigned.
		if (authHeader == null) {
			throw new AuthFailureError("Failed to generate auth header");
		}

		headers.put("Authorization", authHeader);
		return headers;
	}

	@Override
	protected Map<String, String> getParams() {
		return Collections.singletonMap("oauth_verifier", verifier);
	}
}
