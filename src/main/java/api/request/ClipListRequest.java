/*
 * Fetches one page of clips from a path the caller supplies and parses it with
 * ResponseParsers.parseClipPage.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import model.Clip;
import result.ClipPage;
import result.ResponseParsers;

public final class ClipListRequest extends ApiRequest<ClipPage<Clip>> {

	public ClipListRequest(String endpoint,
			Response.Listener<ClipPage<Clip>> onSuccess,
			Response.ErrorListener onError,
			BaseActivity host) {
		// The path comes from the caller and is turned into a full URL by buildUrl on each
		// construction, unlike the fixed endpoints held in static fields.
		super(ApiSecrets.buildUrl(endpoint), Method.GET, onSuccess, onError, host);
	}

	@Override
	protected Response<ClipPage<Clip>> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseClipPage(response);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
