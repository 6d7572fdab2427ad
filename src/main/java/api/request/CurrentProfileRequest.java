/*
 * Fetches the profile at the fixed current-profile path with a GET and parses the reply through
 * ResponseParsers.parseProfile.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import result.ResponseParsers;

public final class CurrentProfileRequest extends ApiRequest<Profile> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/current/");

	public CurrentProfileRequest(Response.Listener<Profile> onSuccess, Response.ErrorListener onFailure, BaseActivity host) {
		super(endpoint, Method.GET, onSuccess, onFailure, host);
	}

	@Override
	protected Response<Profile> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseProfile(response);
	}

	/**
	 * Returns the same auth type value, 2, as the other profile requests.
	 */
	@Override
	protected int getAuthType() {
		return 2;
	}

}
