package api.request;

import b1.k_2;
import b1.p_2;
import c1.g_2;
import config.ApiSecrets;
import host.BaseActivity;

import org.json.JSONArray;

public final class UnfollowRequest extends BodyApiRequest<Void> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/current/following/unfollow/");

	public UnfollowRequest(String screenName,
			p_2.b_2<Void> onSuccess,
			p_2.a_2 onError,
			BaseActivity host) {
		super(endpoint, 1, buildBody(screenName), onSuccess, onError, host);
	}

	/**
	 * The body is a one-element JSON array such as ["name"], not an object. A null screen name
	 * gives [null].
	 */
	private static String buildBody(String screenName) {
		JSONArray body = new JSONArray();
		body.put(screenName);
		return body.toString();
	}

	@Override
	protected p_2<Void> I(k_2 response) {
		return p_2.c(null, g_2.e(response));
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
