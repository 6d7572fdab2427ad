package api.request;

import android.util.Pair;

import app.api.TwitterOAuth;
import b1.a_2;
import b1.k_2;
import b1.m_2;
import b1.n_2;
import b1.p_2;
import c1.g_2;
import model.TwitterRequestToken;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Exchanges the verifier for an access token. The reply is read as key=value pairs joined by &,
 * not as JSON, despite the Accept header.
 */
public final class TwitterAccessTokenRequest extends n_2<TwitterRequestToken> {

	private final p_2.b_2<TwitterRequestToken> listener;
	private final String consumerKey;
	private final String consumerSecret;
	private final String verifier;


	public TwitterAccessTokenRequest(String consumerKey, String consumerSecret, String verifier,
									 p_2.b_2<TwitterRequestToken> onSuccess, p_2.a_2 errorListener) {
		super(1, "https://api.twitter.com/oauth/access_token", errorListener);

		this.listener = onSuccess;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.verifier = verifier;
	}

	@Override
	protected p_2<TwitterRequestToken> I(k_2 response) {
		try {
			String charset = g_2.f(response.c, "utf-8");
			String parsed;
			parsed = new String(response.b, charset);
			// Example: "oauth_token=a&oauth_token_secret=b&user_id=7" yields token "a", secret "b"
			// and user id "7". Other keys are skipped, and missing ones stay "".
			String[] params = parsed.split("&");

			String token = "";
			String secret = "";
			String userId = "";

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
					case "user_id":
						userId = value;
						break;
				}
			}
			TwitterRequestToken result = new TwitterRequestToken(token, secret, userId);

			return p_2.c(result, g_2.e(response));

		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name makes the String constructor throw. The exception is
			// wrapped in m_2 and returned rather than thrown.
			return p_2.a(new m_2(e));
		}
	}

	@Override
	protected void f(TwitterRequestToken response) {
		listener.b(response);
	}

	@Override
	public final Map<String, String> n() throws a_2 {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		// The verifier is signed here and also sent as the body by p(), so both must use the same
		// value.
		String authHeader = TwitterOAuth.buildAuthorizationHeader(
				"https://api.twitter.com/oauth/access_token",
				"POST",
				Collections.singletonList(new Pair<>("oauth_verifier", verifier)),
				consumerKey,
				consumerSecret
		);

		// Without a header the request fails here instead of going out with no Authorization.
		if (authHeader == null) {
			throw new a_2("Failed to generate auth header");
		}

		headers.put("Authorization", authHeader);
		return headers;
	}

	@Override
	protected Map<String, String> p() {
		return Collections.singletonMap("oauth_verifier", verifier);
	}
}
