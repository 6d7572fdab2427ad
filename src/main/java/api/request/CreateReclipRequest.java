/*
 * Sends a POST that reclips one clip and delivers the clip that ResponseParsers.parseClip reads
 * from the reply. The path is formatted from the clip id, and the activity goes to ApiRequest with
 * auth type 2.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Clip;
import result.ResponseParsers;

/**
 * POSTs a reclip of a clip and returns the clip parsed from the response. DeleteReclipRequest sends
 * DELETE to the same path.
 */
public final class CreateReclipRequest extends ApiRequest<Clip> {
    
    /**
     * Computed once at class load from the base URL. The %s takes the clip id, so a null id would
     * be written as "null".
     */
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/clips/%s/reclips/");

    public CreateReclipRequest(String clipId, Response.Listener<Clip> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        super(String.format(PATH, clipId), Method.POST, listener, errorListener, activity);
    }

    @Override
    protected Response<Clip> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseClip(response);
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
