/*
 * Reads the signed-in Reddit account's details with a GET and reduces them to a single string: the
 * display name of the account's own subreddit. Headers come from RedditSession.getHeaders. Parsing
 * happens in parseNetworkResponse on a worker thread, and deliverResponse passes the name to the
 * listener.
 */
package api.request;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import org.json.JSONException;
import org.json.JSONObject;
import app.api.RedditSession;
import com.android.volley.toolbox.HttpHeaderParser;

public final class CurrentUserSubredditRequest extends Request<String> {
    
    private final Response.Listener<String> callback;
    
    public CurrentUserSubredditRequest(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, "https://oauth.reddit.com/api/v1/me", errorListener);
        this.callback = listener;
    }
    
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            String data = new String(response.data, charset);
            JSONObject json = new JSONObject(data);
            // Both the subreddit object and its display_name are required. If either is missing,
            // getJSONObject or getString throws and the result is a ParseError rather than a null
            // name.
            JSONObject subreddit = json.getJSONObject("subreddit");
            String displayName = subreddit.getString("display_name");
            return Response.success(displayName, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        callback.onResponse(response);
    }
    
    @Override
    public final Map<String, String> getHeaders() {
        return RedditSession.getHeaders();
    }
}
