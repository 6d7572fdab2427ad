/*
 * Reads the server status document and builds a ServerStatus from the services server, the minimum
 * Android version and a status code with its message. Parsing happens here rather than in
 * ResponseParsers, and the URL comes from ApiSecrets.getStatusUrl rather than a built API path. No
 * token is sent.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import app.net.ApiSecrets;
import model.ServerStatus;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatusRequest extends ApiRequest<ServerStatus> {
    private static final String PATH = ApiSecrets.getStatusUrl();

    public StatusRequest(Response.Listener<ServerStatus> listener,
                         Response.ErrorListener errorListener) {
        super(PATH, Request.Method.GET, listener, errorListener);
    }

    @Override
    protected Response<ServerStatus> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from the response's Content-Type header and falls back to utf-8 when
        // none is given.
        try {
            // Convert response data to a string so we can read the JSON
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // Begin to build the status
            JSONObject jsonObject = new JSONObject(json);
            String clipsServer = jsonObject.getString("services_server");
            String minVersion = jsonObject.getString("android_min_version");
            // status must be a nested object holding an integer code and a string message.
            JSONObject statusObject = jsonObject.getJSONObject("status");
            int statusCode = statusObject.getInt("code");
            String statusMessage = statusObject.getString("message");
            // Return the new ServerStatus
            ServerStatus status = new ServerStatus(clipsServer, minVersion, statusCode, statusMessage);
            return Response.success(status, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A missing key or a wrong type makes a JSON getter throw, so the whole response
            // becomes a ParseError rather than a partly filled status.
            return Response.error(new ParseError(e));
        }
    }
}
