/*
 * Posts the old and new passwords as a JSON body and reports success without reading the reply.
 * Unlike most requests here, it takes no BaseActivity and calls the shorter BodyApiRequest
 * constructor.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import app.net.ApiSecrets;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChangePasswordRequest extends BodyApiRequest<Void> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/users/change_password/");

	public ChangePasswordRequest(String oldPassword, String newPassword,
			Response.Listener<Void> onSuccess, Response.ErrorListener onError) {
		super(endpoint, Method.POST, buildBody(oldPassword, newPassword), onSuccess, onError);
	}

	/**
	 * Produces {"old_password": ..., "new_password": ...}. A null argument leaves its key out
	 * instead of sending JSON null.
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
	protected Response<Void> parseNetworkResponse(NetworkResponse response) {
		// The response body is ignored: the listener receives null, and only the cache headers are
		// kept.
		return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
