/*
 * GETs the profiles that reclipped one clip, as one page parsed by
 * ResponseParsers.parseProfilePage. It shares its path with CreateReclipRequest and
 * DeleteReclipRequest, where only the method differs, and the same auth type 2 applies.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import result.ClipPage;
import result.ResponseParsers;

public final class ReclipProfilesRequest extends ApiRequest<ClipPage<Profile>> {

	/**
	 * Formatted per request with the clip id, and built at class load from the base URL.
	 */
	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/clips/%s/reclips/");

	public ReclipProfilesRequest(String clipId,
						  Response.Listener<ClipPage<Profile>> onSuccess,
						  Response.ErrorListener onFailure,
						  BaseActivity host) {
		// clipId fills %s as given, so "abc" gives a path ending clips/abc/reclips/. The reply is
		// read as a page of profiles.
		super(String.format(endpoint, clipId), Method.GET, onSuccess, onFailure, host);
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
