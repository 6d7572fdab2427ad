/*
 * GETs the about data for a subreddit whose name is put into the path, with headers from
 * RedditSession.getHeaders. Parsing runs in parseNetworkResponse, and deliverResponse passes the
 * result to the listener. Any decoding or JSON failure becomes a ParseError sent to the error
 * listener.
 */
package api.request;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import model.SubredditAbout;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import org.json.JSONException;
import org.json.JSONObject;
import app.api.RedditSession;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Fetches a subreddit's about data and packs the display name, public description and submit text
 * into an SubredditAbout.
 */
public final class SubredditAboutRequest extends Request<SubredditAbout> {
    
    private final Response.Listener<SubredditAbout> callback;

    public SubredditAboutRequest(String subreddit, Response.Listener<SubredditAbout> listener, Response.ErrorListener errorListener) {
        // The name is formatted in with %s as given, e.g. videos gives the path /r/videos/about.
        super(Method.GET, String.format("https://oauth.reddit.com/r/%s/about", subreddit), errorListener);
        this.callback = listener;
    }
    
    @Override
    protected Response<SubredditAbout> parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            String data = new String(response.data, charset);
            // The fields sit inside a data object; a reply without it fails as a ParseError.
            JSONObject json = new JSONObject(data).getJSONObject("data");
            // display_name and public_description are required and throw if absent. submit_text is
            // optional: optString returns an empty string when it is missing, so a subreddit
            // without submit text still parses. The display name is passed to SubredditAbout first
            // and the description second.
            String url = json.getString("display_name");
            String title = json.getString("public_description");
            String submitText = json.optString("submit_text");
            SubredditAbout about = new SubredditAbout(url, title, submitText);
            return Response.success(about, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(SubredditAbout response) {
        callback.onResponse(response);
    }
    
    @Override
    public final Map<String, String> getHeaders() {
        return RedditSession.getHeaders();
    }
    
}
