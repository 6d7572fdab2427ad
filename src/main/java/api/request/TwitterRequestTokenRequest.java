/*
 * Starts the OAuth flow by POSTing to the request-token endpoint with an Authorization header
 * built by TwitterOAuth, passing null for the parameter list, key and secret. The form-encoded
 * reply is parsed into a TwitterRequestToken holding the token, the secret and a
 * callback-confirmed flag. Unlike the access-token request, it sends no body parameters.
 */
package api.request;

import app.api.TwitterOAuth;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import model.TwitterRequestToken;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class TwitterRequestTokenRequest extends Request<TwitterRequestToken> {

	private final Response.Listener<TwitterRequestToken> listener;

	public TwitterRequestTokenRequest(Response.Listener<TwitterRequestToken> onSuccess, Response.ErrorListener errorListener) {
		super(Method.POST, "https://api.twitter.com/oauth/request_token", errorListener);
		this.listener = onSuccess;
	}

	@Override
	protected Response<TwitterRequestToken> parseNetworkResponse(NetworkResponse response) {
		try {
			String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
			String parsed = new String(response.data, charset);
			// Splits the body on '&' and then each pair on its first '='. For example,
			// "oauth_token=t&oauth_token_secret=s&oauth_callback_confirmed=true" gives token "t",
			// secret "s" and confirmed true.
			String[] params = parsed.split("&");

			// Absent keys leave the token and secret empty and confirmed false. Unknown keys are
			// ignored.
			String token = "";
			String secret = "";
			boolean confirmed = false;

			for (String param : params) {
				int separator = param.indexOf("=");
				String key = param.substring(0, separator);
				String value = param.substring(separator + 1);

				switch (key) {
					case "oauth_token":
						token = value;
						break;
					case "oauth_token_secret":
						secret = value;
						break;
					case "oauth_callback_confirmed":
						// Boolean.parseBoolean ignores case, so "TRUE" also counts as true. Any
						// other text, including "1", gives false.
						confirmed = Boolean.parseBoolean(value);
						break;
				}
			}
			TwitterRequestToken result = new TwitterRequestToken(token, secret, confirmed);

			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(TwitterRequestToken response) {
		listener.onResponse(response);
	}

	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		String authHeader = TwitterOAuth.buildAuthorizationHeader(
				"https://api.twitter.com/oauth/request_token",
				"POST",
				null,
				null,
				null
		);

		// A null header stops the request with AuthFailureError, which is reported through the
		// error listener.
		if (authHeader == null) {
			throw new AuthFailureError("Failed to generate auth header");
		}

		headers.put("Authorization", authHeader);
		return headers;
	}
}
