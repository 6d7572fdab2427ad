/*
 * Lists the clips of one profile, chosen by numeric id, with a GET, and parses the reply with
 * parseClipPage.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Clip;
import result.ClipPage;
import result.ResponseParsers;

public final class ProfileClipsRequest extends ApiRequest<ClipPage<Clip>> {
    
    /**
     * The %d placeholder takes the int profile id as a decimal number, e.g. 7 gives the path
     * segment 7.
     */
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/%d/clips/");

    public ProfileClipsRequest(int profileId, Response.Listener<ClipPage<Clip>> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        super(String.format(PATH, profileId), Method.GET, listener, errorListener, activity);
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
