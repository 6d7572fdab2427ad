/*
 * Sends a DELETE that undoes a reclip of one clip, with auth type 2 and the caller's activity
 * passed to ApiRequest. Success carries no value: the listener gets null, and only a failed
 * response reaches the error listener.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import host.BaseActivity;

/**
 * Sends DELETE to the reclip path of a clip. CreateReclipRequest POSTs to the same path.
 */
public final class DeleteReclipRequest extends ApiRequest<Void> {
    
    /**
     * Same template as CreateReclipRequest's, formatted with the clip id in the constructor.
     */
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/clips/%s/reclips/");

    public DeleteReclipRequest(String clipId, Response.Listener<Void> listener, Response.ErrorListener errorListener, BaseActivity activity) {
        super(String.format(PATH, clipId), Method.DELETE, listener, errorListener, activity);
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        // The body is never read; any successful response delivers null to the listener.
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
