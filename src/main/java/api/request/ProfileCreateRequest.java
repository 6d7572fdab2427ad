package api.request;

import b1.e_2;
import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import org.json.JSONException;
import org.json.JSONObject;
import model.Profile;
import result.ResultParser;

/**
 * Registers an account from name, username, email and password, and parses the reply as the
 * created Profile.
 */
public final class ProfileCreateRequest extends BodyApiRequest<Profile> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/register/");

	public ProfileCreateRequest(String name, String username, String email, String password,
			p_2.b_2<Profile> onSuccess, p_2.a_2 onError) {
		super(endpoint, 1, buildBody(name, username, email, password),
				onSuccess, onError);

		// 30 second timeout, no automatic retries
		O(new e_2(30000, 0, 0.0F));
	}

	/**
	 * Any null argument leaves its key out of the body, because JSONObject.put removes a name that
	 * is given null.
	 */
	private static String buildBody(String name, String username, String email, String password) {
		JSONObject body = new JSONObject();
		try {
			body.put("name", name);
			body.put("username", username);
			body.put("email", email);
			body.put("password", password);
		} catch (JSONException e) {
			throw new RuntimeException("Error building ProfileCreateRequest", e);
		}
		return body.toString();
	}

	@Override
	protected p_2<Profile> I(k_2 response) {
		return ResultParser.parseProfile(response);
	}

}
