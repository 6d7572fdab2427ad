/*
 * Deletes a device entry on the server with an authenticated DELETE, with the uid inserted into
 * the path. Success carries no value: the listener receives null together with the cache entry
 * parsed from the response headers.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import app.net.ApiSecrets;
import host.BaseActivity;

/**
 * Delete a particular device token from the server
 */
public final class DeleteDeviceRequest extends ApiRequest<Void> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/devices/android/%s/");

    public DeleteDeviceRequest(String uid, Response.Listener<Void> listener, Response.ErrorListener errorListener, BaseActivity context) {
        // A uid of "d1" targets .../devices/android/d1/.
        super(String.format(PATH, uid), Request.Method.DELETE, listener, errorListener, context);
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
