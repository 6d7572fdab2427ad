/*
 * Fetches the discover list with a GET to a fixed path and parses the reply into Discover entries
 * through ResponseParsers.parseDiscover. No parameters are added, so every call asks for the same
 * URL, and the listener receives the whole list at once.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.util.List;

import app.net.ApiSecrets;
import host.BaseActivity;
import model.Discover;
import result.ResponseParsers;

/**
 * Request for discover.
 */
public final class DiscoverRequest extends ApiRequest<List<Discover>> {
    /**
     * Discover entries for the user, sent with the activity's token.
     */
    private static final String PATH = ApiSecrets.buildUrl("/api/v4/discover/");

    public DiscoverRequest(Response.Listener<List<Discover>> listener,
                          Response.ErrorListener errorListener,
                          BaseActivity context) {
        // The activity is kept because the auth type is 2; it is also used for alerts.
        super(PATH, Request.Method.GET, listener, errorListener, context);
    }

    @Override
    protected Response<List<Discover>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseDiscover(response);
    }

    /**
     * Same auth type as the other activity-taking requests here.
     */
    @Override
    protected int getAuthType() {
        return 2;
    }
}
