/*
 * Follows an object for the current profile by sending a PATCH with a JSON array that holds only
 * its id. Auth type 2 adds the bearer token; the response body is not read, and the listener gets
 * null.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;

import app.net.ApiSecrets;
import host.BaseActivity;

public final class FollowRequest extends BodyApiRequest<Void> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/current/following/");

    public FollowRequest(String id, Response.Listener<Void> listener, Response.ErrorListener errorListener, BaseActivity context) {
        super(PATH, Request.Method.PATCH, buildIdArrayJson(id), listener, errorListener, context);
    }

    private static String buildIdArrayJson(String id) {
        JSONArray objectIdsJson = new JSONArray();
        // An id of "17" gives ["17"]: the id is sent as a JSON string, not a number.
        objectIdsJson.put(id);
        return objectIdsJson.toString();
    }

    @Override
    protected int getAuthType() {
        return 2;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
