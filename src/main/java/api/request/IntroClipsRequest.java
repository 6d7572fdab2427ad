/*
 * Fetches a page of intro clips with a GET and parses it with ResponseParsers.parseClipPage. It
 * takes no BaseActivity and does not override getAuthType.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import model.Clip;
import result.ClipPage;
import result.ResponseParsers;

public final class IntroClipsRequest extends ApiRequest<ClipPage<Clip>>  {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/intro/clips/");

	public IntroClipsRequest(Response.Listener<ClipPage<Clip>> onSuccess, Response.ErrorListener onError) {
		super(endpoint, Method.GET, onSuccess, onError);
	}

	@Override
	protected Response<ClipPage<Clip>> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseClipPage(response);
	}
}
