/*
 * Deletes one clip by putting its id into the endpoint template and sending a DELETE without a
 * body. Success delivers null to the listener.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import app.net.ApiSecrets;
import host.BaseActivity;

public final class DeleteClipRequest extends ApiRequest<Void> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/clips/%s/");

	public DeleteClipRequest(String clipId,
							 Response.Listener<Void> onSuccess,
							 Response.ErrorListener onError,
							 BaseActivity host) {
		// The %s takes clipId verbatim, so "abc" gives ".../clips/abc/". The id is not URL-encoded
		// here.
		super(String.format(endpoint, clipId), Method.DELETE, onSuccess, onError, host);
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
