package api.request;

import b1.k_2;
import b1.p_2;
import c1.g_2;
import config.ApiSecrets;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts {"username": name}. A null username leaves the key out. The reply body is not parsed, so
 * success delivers null.
 */
public final class RegisterUsernameRequest extends BodyApiRequest<Void> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/register/username/");

	public RegisterUsernameRequest(String username,
				p_2.b_2<Void> onSuccess, p_2.a_2 onError) {
		super(endpoint, 1, buildBody(username), onSuccess, onError);
	}

	private static String buildBody(String username) {
		JSONObject body = new JSONObject();
		try {
			body.put("username", username);
		} catch (JSONException e) {
			throw new RuntimeException("Error building CreateClipRequest", e);
		}
		return body.toString();
	}

	@Override
	protected p_2<Void> I(k_2 response) {
		return p_2.c(null, g_2.e(response));
	}

}
