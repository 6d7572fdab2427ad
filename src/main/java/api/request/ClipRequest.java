/*
 * Fetches one clip by id with a GET, putting the id into the path template and parsing the reply
 * with ResponseParsers.parseClip.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Clip;
import result.ResponseParsers;

public final class ClipRequest extends ApiRequest<Clip> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/clips/%s/");

    public ClipRequest(String clipId, Response.Listener<Clip> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        super(String.format(PATH, clipId), Method.GET, listener, errorListener, activity);
    }

    @Override
    protected Response<Clip> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseClip(response);
    }
    
    /**
     * Returns 2, the same value every other getAuthType override in these request classes returns.
     */
    @Override
    protected int getAuthType() {
        return 2;
    }
}
