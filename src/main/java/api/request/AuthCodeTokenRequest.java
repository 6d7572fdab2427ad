/*
 * Exchanges an authorization code for a Reddit token by POSTing a form to the token endpoint.
 * Volley sends the getParams map as the form body and getHeaders as the request headers.
 * parseNetworkResponse runs on a worker thread and turns the JSON reply into a RedditToken through
 * ApiJson.tokenFromJson. deliverResponse then hands that token to the listener given at
 * construction. Decoding or JSON failures become a ParseError, which Volley routes to the error
 * listener instead.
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
import org.json.JSONException;
import org.json.JSONObject;
import app.api.ApiJson;
import app.api.RedditSession;
import com.android.volley.toolbox.HttpHeaderParser;

public final class AuthCodeTokenRequest extends Request<RedditToken> {

    private final String authCode;
    private final Response.Listener<RedditToken> callback;

    public AuthCodeTokenRequest(String authCode, Response.Listener<RedditToken> listener, Response.ErrorListener errorListener) {
        super(Method.POST, "https://www.reddit.com/api/v1/access_token", errorListener);
        this.authCode = authCode;
        this.callback = listener;
    }

    @Override
    protected Response<RedditToken> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with UTF-8 used when the header
            // names none; an unsupported charset name throws and ends as a ParseError.
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            String str = new String(response.data, charset);
            JSONObject json = new JSONObject(str);
            // A null previous token is passed here, whereas RedditTokenRefreshRequest passes the current
            // one.
            RedditToken accessToken = ApiJson.tokenFromJson(json, null);
            return Response.success(accessToken, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
    
    @Override
    protected void deliverResponse(RedditToken response) {
        callback.onResponse(response);
    }
    
    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> headers = new ArrayMap<>(3);
        headers.put("User-Agent", RedditSession.userAgent);
        headers.put("Accept", "application/json");
        headers.put("Authorization", RedditSession.getAuthHeader());
        return headers;
    }
    
    @Override
    protected Map<String,String> getParams() {
        Map<String,String> args = new ArrayMap<>(3);
        args.put("grant_type", "authorization_code");
        args.put("code", authCode);
        args.put("redirect_uri", "http://www.app.example");
        return args;
    }
}
