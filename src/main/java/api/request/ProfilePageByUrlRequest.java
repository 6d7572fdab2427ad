/*
 * Fetches a page of profiles from a complete URL supplied by the caller and parses it with
 * ResponseParsers.parseProfilePage.
 */
package api.request;

import java.net.URL;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import model.Profile;
import result.ClipPage;
import result.ResponseParsers;

public final class ProfilePageByUrlRequest extends ApiRequest<ClipPage<Profile>> {

	public ProfilePageByUrlRequest(URL url, Response.Listener<ClipPage<Profile>> onSuccess, Response.ErrorListener onFailure) {
		// The URL is used as given through toString(). It is not passed through
		// ApiSecrets.buildUrl like the fixed endpoints.
		super(url.toString(), Method.GET, onSuccess, onFailure);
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
