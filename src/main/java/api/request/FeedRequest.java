/*
 * Fetches a named feed. The name fills the endpoint template and also chooses the parser when the
 * response arrives.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import model.Clip;
import result.ClipPage;
import result.ResponseParsers;

public final class FeedRequest<T extends ClipPage<Clip>> extends ApiRequest<T> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/feeds/%s/");

	/**
	 * Kept only so that parseNetworkResponse can choose the parser after construction.
	 */
	private final String feedName;

	public FeedRequest(String feedName,
			Response.Listener<T> onSuccess,
			Response.ErrorListener onError,
			BaseActivity host) {
		super(String.format(endpoint, feedName), Method.GET, onSuccess, onError, host);
		this.feedName = feedName;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		// Only the feed named exactly "new" goes through parseTimestampedFeed; every other name
		// uses parseClipPage. The cast through the raw Response type compiles either way, so the
		// caller's T must match what the chosen parser actually returns.
		if (feedName.equals("new")) {
			return (Response<T>) (Response) ResponseParsers.parseTimestampedFeed(response);
		} else {
			return (Response<T>) (Response) ResponseParsers.parseClipPage(response);
		}
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
