/*
 * Sends a new email address as a JSON body in a PATCH to the current-profile change-email
 * endpoint. The reply is turned into a Profile by ResponseParsers.parseProfile.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import org.json.JSONException;
import org.json.JSONObject;
import result.ResponseParsers;

public final class ChangeEmailRequest extends BodyApiRequest<Profile> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/current/change_email/");

	public ChangeEmailRequest(String emailAddress,
			Response.Listener<Profile> onSuccess,
			Response.ErrorListener onFailure,
			BaseActivity host) {
		super(endpoint, Method.PATCH, buildBody(emailAddress), onSuccess, onFailure, host);
	}

	/**
	 * Builds {"email": value}. A null address makes JSONObject.put drop the key, so the body
	 * becomes "{}".
	 */
	private static String buildBody(String emailAddress) {
		JSONObject body = new JSONObject();
		try {
			body.put("email", emailAddress);
		} catch (JSONException e) {
			throw new RuntimeException("Error building ChangeEmailRequest", e);
		}
		return body.toString();
	}

	@Override
	protected Response<Profile> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseProfile(response);
	}

	/**
	 * Returns the same auth type value, 2, that most requests in this package return.
	 */
	@Override
	protected int getAuthType() {
		return 2;
	}

}
