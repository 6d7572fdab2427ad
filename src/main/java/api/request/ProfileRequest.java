/*
 * Queries the profiles list endpoint with a GET. Callers add the search text through setQuery, and
 * the reply is parsed with ResponseParsers.parseProfilePage.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import result.ClipPage;
import result.ResponseParsers;

public final class ProfileRequest extends ApiRequest<ClipPage<Profile>> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/");

	public ProfileRequest(
			Response.Listener<ClipPage<Profile>> onSuccess,
			Response.ErrorListener onError,
			BaseActivity host) {
		super(endpoint, Method.GET, onSuccess, onError, host);
	}

	/**
	 * Stores the text under the "query" parameter through putParam. It is called after
	 * construction, so the constructor sends no query by itself.
	 */
	public void setQuery(String query) {
		putParam("query", query);
	}

	@Override
	protected Response<ClipPage<Profile>> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseProfilePage(response);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
