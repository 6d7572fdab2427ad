package api.request;

import b1.k_2;
import b1.p_2;
import c1.g_2;
import config.ApiSecrets;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the old and new password. The reply body is not parsed, so success always delivers null.
 */
public final class ChangePasswordRequest extends BodyApiRequest<Void> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/users/change_password/");

	public ChangePasswordRequest(String oldPassword, String newPassword,
			p_2.b_2<Void> onSuccess, p_2.a_2 onError) {
		super(endpoint, 1, buildBody(oldPassword, newPassword), onSuccess, onError);
	}

	/**
	 * A null password leaves its key out, because JSONObject.put removes a name that is given a
	 * null value.
	 */
	private static String buildBody(String oldPassword, String newPassword) {
		JSONObject body = new JSONObject();
		try {
			body.put("old_password", oldPassword);
			body.put("new_password", newPassword);
		} catch (JSONException e) {
			throw new RuntimeException("Error building ChangePasswordRequest", e);
		}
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
