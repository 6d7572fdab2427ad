/*
 * Casts a vote on one clip by POSTing a JSON body to the clip's vote path; this class reads
 * nothing from the reply.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import host.BaseActivity;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClipVoteRequest extends BodyApiRequest<Void> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/clips/%s/vote/");

    public ClipVoteRequest(String clipId, int vote, Response.Listener<Void> listener, Response.ErrorListener errorListener, BaseActivity activity) {
        super(String.format(PATH, clipId), Method.POST, buildVoteBody(vote), listener, errorListener, activity);
    }

    /**
     * The int is written as a JSON number, so a vote of -1 gives {"vote":-1}; no range check is
     * made here.
     */
    private static String buildVoteBody(int vote) {
        JSONObject body = new JSONObject();
        try {
            body.put("vote", vote);
        } catch (JSONException e) {
            throw new RuntimeException("Error building ClipVoteRequest", e);
        }
        return body.toString();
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
