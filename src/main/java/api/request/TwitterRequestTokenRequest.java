package api.request;

import app.api.TwitterOAuth;
import b1.a_2;
import b1.k_2;
import b1.m_2;
import b1.n_2;
import b1.p_2;
import c1.g_2;
import model.TwitterCallbackResult;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests a request token. No key, secret or extra parameters are passed to the header builder.
 */
public final class TwitterRequestTokenRequest extends n_2<TwitterCallbackResult> {

	private final p_2.b_2<TwitterCallbackResult> listener;

	public TwitterRequestTokenRequest(p_2.b_2<TwitterCallbackResult> onSuccess, p_2.a_2 errorListener) {
		super(1, "https://api.twitter.com/oauth/request_token", errorListener);
		this.listener = onSuccess;
	}

	@Override
	protected p_2<TwitterCallbackResult> I(k_2 response) {
		try {
			String charset = g_2.f(response.c, "utf-8");
			String parsed = new String(response.b, charset);
			// Unknown keys are ignored. A missing token or secret stays "", with no error.
			String[] params = parsed.split("&");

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
						// Only "true", in any letter case, sets confirmed. Any other value or a
						// missing key leaves it false.
						confirmed = Boolean.parseBoolean(value);
						break;
				}
			}
			TwitterCallbackResult result = new TwitterCallbackResult(token, secret, confirmed);

			return p_2.c(result, g_2.e(response));

		} catch (UnsupportedEncodingException e) {
			return p_2.a(new m_2(e));
		}
	}

	@Override
	protected void f(TwitterCallbackResult response) {
		listener.b(response);
	}

	@Override
	public final Map<String, String> n() throws a_2 {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		String authHeader = TwitterOAuth.buildAuthorizationHeader(
				"https://api.twitter.com/oauth/request_token",
				"POST",
				null,
				null,
				null
		);

		if (authHeader == null) {
			throw new a_2("Failed to generate auth header");
		}

		headers.put("Authorization", authHeader);
		return headers;
	}
}
