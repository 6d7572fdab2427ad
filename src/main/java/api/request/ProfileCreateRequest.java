/*
 * Registers an account by posting the name, username, email and password as JSON, then parses the
 * returned Profile. The retry policy is set in the constructor after super returns, so it replaces
 * any policy assigned during base construction.
 */
package api.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import org.json.JSONException;
import org.json.JSONObject;
import model.Profile;
import result.ResponseParsers;

public final class ProfileCreateRequest extends BodyApiRequest<Profile> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/register/");

	public ProfileCreateRequest(String name, String username, String email, String password,
			Response.Listener<Profile> onSuccess, Response.ErrorListener onError) {
		super(endpoint, Method.POST, buildBody(name, username, email, password),
				onSuccess, onError);

		// 30 second timeout, no automatic retries
		setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0F));
	}

	/**
	 * Produces an object with the keys "name", "username", "email" and "password". A null argument
	 * leaves its key out instead of sending JSON null.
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
	protected Response<Profile> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseProfile(response);
	}

}
