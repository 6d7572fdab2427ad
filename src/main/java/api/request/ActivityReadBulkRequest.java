/*
 * Marks a batch of notifications as read by sending a PATCH whose JSON body is built before the
 * superclass constructor runs. The body is an array with one object per id. On success the
 * listener gets no value, only the cache entry parsed from the headers. Auth type 2 makes the base
 * class attach the bearer token for the activity passed in.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiSecrets;
import host.BaseActivity;

/**
 * Mark the given notifications as read
 */
public final class ActivityReadBulkRequest extends BodyApiRequest<Void> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/activity/update/");

    public ActivityReadBulkRequest(List<Integer> notificationIds, Response.Listener<Void> listener, Response.ErrorListener errorListener, BaseActivity context) {
        // buildReadJson has to be static because it runs as an argument to super, before the
        // instance exists.
        super(PATH, Request.Method.PATCH, buildReadJson(notificationIds), listener, errorListener, context);
    }

    /**
     * Ids 3 and 8 give two objects, one with id 3 and one with id 8, each with read set to true;
     * an empty list gives [].
     */
    private static String buildReadJson(List<Integer> notificationIds) {
        JSONArray json = new JSONArray();
        try {
            int count = notificationIds.size();
            for (int i = 0; i < count; i++) {
                JSONObject readJson = new JSONObject();
                readJson.put("id", notificationIds.get(i));
                readJson.put("read", true);
                json.put(readJson);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error building ActivityReadBulkRequest", e);
        }
        return json.toString();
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
