/*
 * Posts a single username as JSON to the register-username endpoint. Success is reported with a
 * null result, and the response body is ignored.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import app.net.ApiSecrets;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegisterUsernameRequest extends BodyApiRequest<Void> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/register/username/");

	public RegisterUsernameRequest(String username,
				Response.Listener<Void> onSuccess, Response.ErrorListener onError) {
		super(endpoint, Method.POST, buildBody(username), onSuccess, onError);
	}

	/**
	 * Produces {"username": value}. A null username leaves the key out and sends "{}".
	 */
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
	protected Response<Void> parseNetworkResponse(NetworkResponse response) {
		return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
	}

}
