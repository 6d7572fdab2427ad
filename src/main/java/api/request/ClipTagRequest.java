/*
 * Lists the clips carrying one tag with a GET on the clip collection path, and parses the reply
 * into a ClipPage through parseClipPage. The constructor sets the tag name as the tag parameter,
 * so no setter call is needed before sending.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Clip;
import result.ClipPage;
import result.ResponseParsers;

public final class ClipTagRequest extends ApiRequest<ClipPage<Clip>> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/clips/");

    public ClipTagRequest(String tagName, Response.Listener<ClipPage<Clip>> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        super(PATH, Method.GET, listener, errorListener, activity);
        putParam("tag", tagName);
    }

    @Override
    protected Response<ClipPage<Clip>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseClipPage(response);
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
