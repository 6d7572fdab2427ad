/*
 * Fetches a page of profiles that follow the given profile id and parses it with
 * ResponseParsers.parseProfilePage.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import result.ClipPage;
import result.ResponseParsers;

public final class FollowersRequest extends ApiRequest<ClipPage<Profile>> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/%d/followers/");

	public FollowersRequest(int profileId,
						  Response.Listener<ClipPage<Profile>> onSuccess,
						  Response.ErrorListener onFailure,
						  BaseActivity host) {
		// %d writes the int in decimal, so profileId 42 yields ".../profiles/42/followers/". The
		// whole built URL is the format string, so it must contain no other % sequences.
		super(String.format(endpoint, profileId), Method.GET, onSuccess, onFailure, host);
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
