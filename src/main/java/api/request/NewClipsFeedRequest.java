/*
 * Fetches the new-clips feed with a GET, passing the constructor's after value as the since
 * parameter, and parses the reply into a TimestampedFeedResult.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import result.ResponseParsers;
import result.TimestampedFeedResult;

public final class NewClipsFeedRequest extends ApiRequest<TimestampedFeedResult> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/feeds/new/clips/");

    public NewClipsFeedRequest(long after, Response.Listener<TimestampedFeedResult> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        super(PATH, Method.GET, listener, errorListener, activity);
        // The long is sent as its decimal string, e.g. 1500 becomes "1500"; its sign and unit are
        // not checked here.
        putParam("since", Long.toString(after));
    }

    @Override
    protected Response<TimestampedFeedResult> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseTimestampedFeed(response);
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
