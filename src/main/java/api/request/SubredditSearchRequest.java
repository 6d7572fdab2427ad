/*
 * Looks up subreddit names matching a query with a GET whose parameters are all built into the URL
 * by the constructor, and returns the matches as a list of strings. Headers come from
 * RedditSession.getHeaders. parseNetworkResponse reads the names array on a worker thread, and
 * deliverResponse passes the list to the listener.
 */
package api.request;

import java.io.UnsupportedEncodingException;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.api.RedditSession;
import com.android.volley.toolbox.HttpHeaderParser;

public final class SubredditSearchRequest extends Request<List<String>> {

    private final Response.Listener<List<String>> callback;

    /**
     * Uri.encode percent-escapes the query, e.g. cat videos is sent as cat%20videos, so spaces or
     * an ampersand in it cannot split the URL's parameters.
     */
    public SubredditSearchRequest(String query, Response.Listener<List<String>> listener, Response.ErrorListener errorListener) {
        // Over-18 subreddits are excluded and partial matches are allowed. The query is appended
        // to the URL in encoded form.
        super(Method.GET, "https://oauth.reddit.com/api/search_reddit_names?"
                + "exact=false"
                + "&include_over_18=false"
                + "&include_unadvertisable=true"
                + "&query="+Uri.encode(query), errorListener);
        callback = listener;
    }
    
    @Override
    protected Response<List<String>> parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            String data = new String(response.data, charset);
            JSONObject json = new JSONObject(data);
            // The names array is required, and if it is missing the whole response is a
            // ParseError. An empty array yields an empty list, not an error.
            JSONArray array = json.getJSONArray("names");
            int count = array.length();
            List<String> names = new ArrayList<>(count);
            // Names keep the server's order. getString coerces a non-string element such as a
            // number into its string form instead of failing.
            for (int i = 0; i < count; i++) {
                names.add(array.getString(i));
            }
            return Response.success(names, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(List<String> response) {
        callback.onResponse(response);
    }
    
    @Override
    public final Map<String, String> getHeaders() {
        return RedditSession.getHeaders();
    }
}
