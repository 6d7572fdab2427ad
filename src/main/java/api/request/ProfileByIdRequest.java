/*
 * GETs one profile by its integer id and delivers it as parsed by ResponseParsers.parseProfile.
 * The activity goes to ApiRequest and the auth type is 2, as for the reclip and discover requests.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Profile;
import result.ResponseParsers;

/**
 * Loads one profile by numeric id, with no extra query parameters.
 */
public final class ProfileByIdRequest extends ApiRequest<Profile> {
    
    /**
     * The slot is %d, matching the constructor's int id, where the clip paths use %s for string
     * ids.
     */
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/%d/");

    public ProfileByIdRequest(int profileId, Response.Listener<Profile> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        // The id is written in decimal into PATH's integer slot, e.g. 42 as "42".
        super(String.format(PATH, profileId), Method.GET, listener, errorListener, activity);
    }

    @Override
    protected Response<Profile> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseProfile(response);
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
