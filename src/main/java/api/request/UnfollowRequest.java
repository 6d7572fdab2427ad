/*
 * Unfollows one profile by POSTing a JSON array holding its screen name. Success is reported with
 * a null result, and the response body is ignored.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import app.net.ApiSecrets;
import host.BaseActivity;

import org.json.JSONArray;

public final class UnfollowRequest extends BodyApiRequest<Void> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/current/following/unfollow/");

	public UnfollowRequest(String screenName,
			Response.Listener<Void> onSuccess,
			Response.ErrorListener onError,
			BaseActivity host) {
		super(endpoint, Method.POST, buildBody(screenName), onSuccess, onError, host);
	}

	/**
	 * Wraps the name in a one-element array, so "bob" becomes ["bob"]. No JSONException handling
	 * is needed because JSONArray.put(Object) declares none.
	 */
	private static String buildBody(String screenName) {
		JSONArray body = new JSONArray();
		body.put(screenName);
		return body.toString();
	}

	@Override
	protected Response<Void> parseNetworkResponse(NetworkResponse response) {
		return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
