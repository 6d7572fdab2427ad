/*
 * Submits a clip's share URL to a subreddit as a link post and turns the API's reply into success
 * or an error. The constructor stores the clip, subreddit, title and listener and turns off
 * retries. Volley sends getParams as the POST form, with headers from RedditSession.
 * parseNetworkResponse reads the json.errors array: empty means success, and a duplicate or
 * rate-limit code becomes a RedditRateLimitError carrying a localized message from the app's
 * resources. Anything else becomes a bare VolleyError.
 */
package api.request;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import androidx.collection.ArrayMap;
import model.Clip;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.api.RedditSession;
import app.error.RedditRateLimitError;
import com.android.volley.toolbox.HttpHeaderParser;
import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

public final class RedditShareRequest extends Request<Void> {
    
    private final Clip clip;
    private final String subreddit;
    private final String title;
    private final Response.Listener<Void> callback;

    public RedditShareRequest(Clip cclip,
            String subreddit, String title, Response.Listener<Void> listener,
            Response.ErrorListener errorListener) {
        super(Method.POST, "https://oauth.reddit.com/api/submit", errorListener);
        // Sets a 30 second timeout, zero retries and no backoff, so a submit that times out is not
        // sent a second time.
        setRetryPolicy(new DefaultRetryPolicy(30000, 0, 0.0f));
        this.clip = cclip;
        this.subreddit = subreddit;
        this.title = title;
        this.callback = listener;
    }
    
    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            String data = new String(response.data, charset);
            JSONObject json = new JSONObject(data).getJSONObject("json");
            // Each entry of errors is itself an array whose first element is the error code; a
            // missing json or errors key throws and becomes a ParseError.
            JSONArray array = json.getJSONArray("errors");
            if (array.length() == 0) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
            // The scan returns on the first ALREADY_SUB or RATELIMIT entry and skips other codes.
            // When no entry matches, control falls through to a plain VolleyError.
            for (int i = 0, len = array.length(); i < len; i++) {
                String errorCode = array.getJSONArray(i).getString(0);
                if (errorCode.equals("ALREADY_SUB")) {
                    return Response.error(new RedditRateLimitError(RkApplication.getInstance().getString(R.string.toast_reddit_share_failed_duplicate)));
                } else if (errorCode.equals("RATELIMIT")) {
                    // The value is divided by 60 and rounded up to whole minutes: 125 gives about
                    // 2.08, ceiling 3, and the plural message is chosen and filled with 3. A
                    // missing, zero or negative value picks the message with no time.
                    double time = json.optDouble("ratelimit", 0.0);
                    if (time > 0.0) {
                        int minutes = (int) Math.ceil(time / 60);
                        String message = RkApplication.getInstance().getResources()
                                .getQuantityString(R.plurals.alert_reddit_share_failed_ratelimit_time, minutes, minutes);
                        return Response.error(new RedditRateLimitError(message));
                    } else {
                        return Response.error(new RedditRateLimitError(RkApplication.getInstance().getString(R.string.alert_reddit_share_failed_ratelimit_no_time)));
                    }
                }
            }
            return Response.error(new VolleyError());
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
    
    @Override
    protected void deliverResponse(Void response) {
        callback.onResponse(response);
    }
    
    @Override
    public final Map<String, String> getHeaders() {
        return RedditSession.getHeaders();
    }
    
    @Override
    protected Map<String, String> getParams() {
        Map<String,String> args = new ArrayMap<String,String>(5);
        args.put("api_type", "json");
        args.put("kind", "link");
        args.put("title", title);
        // clip.shareUrl must be non-null, or toString throws when Volley builds the body.
        args.put("url", clip.shareUrl.toString());
        args.put("sr", subreddit);
        return args;
    }
}
