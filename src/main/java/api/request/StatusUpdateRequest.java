package api.request;

import android.util.Pair;

import app.api.TwitterOAuth;
import b1.a_2;
import b1.k_2;
import b1.n_2;
import b1.p_2;
import c1.g_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a status update. The reply body is ignored, and success delivers null.
 */
public final class StatusUpdateRequest extends n_2<Void> {

	private final p_2.b_2<Void> listener;
	private final String status;
	private final String consumerKey;
	private final String consumerSecret;


	public StatusUpdateRequest(String status, String consumerKey, String consumerSecret, p_2.b_2<Void> onSuccess,
							   p_2.a_2 errorListener) {
		super(1, "https://api.twitter.com/1.1/statuses/update.json",
				errorListener);

		this.listener = onSuccess;
		this.status = status;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}

	@Override
	protected p_2<Void> I(k_2 response) {
		return p_2.c(null, g_2.e(response));
	}

	@Override
	protected void f(Void response) {
		listener.b(response);
	}

	@Override
	public final Map<String, String> n() throws a_2 {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", "application/json");

		// The status is signed here and posted by p(). Both read the same field, so the signature
		// covers exactly the text that is sent.
		String authHeader = TwitterOAuth.buildAuthorizationHeader(
				"https://api.twitter.com/1.1/statuses/update.json",
				"POST",
				Collections.singletonList(new Pair<>("status", status)),
				consumerKey,
				consumerSecret
		);

		// If no header can be built, the request fails before sending instead of posting unsigned.
		if (authHeader == null) {
			throw new a_2("Failed to generate auth header");
		}

		headers.put("Authorization", authHeader);
		return headers;
	}

	@Override
	protected Map<String, String> p() {
		return Collections.singletonMap("status", status);
	}
}
