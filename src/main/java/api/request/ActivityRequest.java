/*
 * Fetches a page of activity notifications with GET, and ResponseParsers turns it into a ClipPage.
 * The first constructor requests the fixed activity path and keeps the caller's activity. The URL
 * constructor requests whatever address it is given.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.net.URL;

import app.net.ApiSecrets;
import host.BaseActivity;
import model.Notification;
import result.ClipPage;
import result.ResponseParsers;

public final class ActivityRequest extends ApiRequest<ClipPage<Notification>> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/activity/");

    public ActivityRequest(Response.Listener<ClipPage<Notification>> listener,
                           Response.ErrorListener errorListener, BaseActivity context) {
        super(PATH, Request.Method.GET, listener, errorListener, context);
    }

    @Override
    protected Response<ClipPage<Notification>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseActivity(response);
    }

    /**
     * No activity is passed, so deliverError never shows its alert for this form, but getAuthType
     * still returns 2 and a token is still requested.
     */
    public ActivityRequest(URL url, Response.Listener<ClipPage<Notification>> listener, Response.ErrorListener errorListener) {
        super(url.toString(), Request.Method.GET, listener, errorListener);
    }

    @Override
    protected int getAuthType() {
        return 2;
    }
}
