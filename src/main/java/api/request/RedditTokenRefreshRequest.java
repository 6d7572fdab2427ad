/*
 * A Volley request built directly on Request rather than ApiRequest, so it supplies its own
 * headers and body. Volley calls getHeaders and getParams when sending; getParams builds the form
 * body from the stored refresh token, or fails with AuthFailureError when none is stored. The
 * reply is parsed into a RedditToken, and deliverResponse then passes it to the listener.
 */
package api.request;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import androidx.collection.ArrayMap;
import model.RedditToken;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.AuthFailureError;
import org.json.JSONException;
import org.json.JSONObject;
import app.api.ApiJson;
import app.api.RedditSession;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Trades the stored refresh token for a new access token at reddit's token endpoint.
 */
public final class RedditTokenRefreshRequest extends Request<RedditToken> {
    
    private final Response.Listener<RedditToken> callback;

    public RedditTokenRefreshRequest(Response.Listener<RedditToken> listener, Response.ErrorListener errorListener) {
        // POST, so Volley sends what getParams returns as a form-encoded body.
        super(Method.POST, "https://www.reddit.com/api/v1/access_token", errorListener);
        this.callback = listener;
    }
    
    @Override
    protected Response<RedditToken> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            String str = new String(response.data, charset);
            JSONObject json = new JSONObject(str);
            // Unlike the code exchange, the current stored token is handed to the parser along
            // with the response JSON.
            RedditToken accessToken = ApiJson.tokenFromJson(json, RedditSession.getToken());
            return Response.success(accessToken, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Bad encoding or malformed JSON becomes a ParseError, which Volley delivers to the
            // error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(RedditToken response) {
        callback.onResponse(response);
    }

    @Override
    public final Map<String, String> getHeaders() {
        // Capacity 3 matches the three headers put below.
        Map<String, String> headers = new ArrayMap<>(3);
        headers.put("User-Agent", RedditSession.userAgent);
        headers.put("Accept", "application/json");
        // The authorisation comes from getAuthHeader(), as in AuthCodeTokenRequest, not from the
        // session's shared headers.
        headers.put("Authorization", RedditSession.getAuthHeader());
        return headers;
    }
    
    @Override
    protected Map<String,String> getParams() throws AuthFailureError {
        RedditToken token = RedditSession.getToken();
        // With no stored token there is nothing to refresh. The AuthFailureError reaches the error
        // listener instead of a request being sent without a refresh token.
        if (token == null) {
            throw new AuthFailureError("No token on refresh");
        }
        Map<String,String> args = new ArrayMap<>(2);
        // Example body: grant_type=refresh_token&refresh_token= followed by the stored token's
        // refresh value, form-encoded by Volley.
        args.put("grant_type", "refresh_token");
        args.put("refresh_token", token.refreshToken);
        return args;
    }
}
