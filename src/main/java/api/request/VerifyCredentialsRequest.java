package api.request;

import app.api.TwitterOAuth;
import b1.a_2;
import b1.k_2;
import b1.n_2;
import b1.p_2;
import model.TwitterUser;
import result.ResultParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the user for the given key and secret, parsed by ResultParser.parseTwitterUser.
 */
public final class VerifyCredentialsRequest extends n_2<TwitterUser> {

	private final p_2.b_2<TwitterUser> listener;
	private final String consumerKey;
	private final String consumerSecret;


	public VerifyCredentialsRequest(String consumerKey, String consumerSecret,
									p_2.b_2<TwitterUser> onSuccess, p_2.a_2 errorListener) {
		super(0, "https://api.twitter.com/1.1/account/verify_credentials.json",
				errorListener);

		this.listener = onSuccess;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	@Override
	protected p_2<TwitterUser> I(k_2 response) {
		return ResultParser.parseTwitterUser(response);
	}

	@Override
	protected void f(TwitterUser response) {
		listener.b(response);
	}

	@Override
	public final Map<String, String> n() throws a_2 {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		// A GET with no parameters, so null is passed as the parameter list. The signed URL must
		// stay identical to the one given to super.
		String authHeader = TwitterOAuth.buildAuthorizationHeader(
				"https://api.twitter.com/1.1/account/verify_credentials.json",
				"GET",
				null,
				consumerKey,
				consumerSecret
		);

		// Without a header the request fails here instead of going out unsigned.
		if (authHeader == null) {
			throw new a_2("Failed to generate auth header");
		}

		headers.put("Authorization", authHeader);
		return headers;
	}
}
