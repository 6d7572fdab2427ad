/*
 * Lists the profiles a profile follows and parses them into a ClipPage of Profile objects. There
 * are two ways in. One takes a profile id, fills the path template and sets types to user. The
 * other takes a full URL, used as given with the constructor that takes no activity.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import java.net.URL;
import model.Profile;
import result.ClipPage;
import result.ResponseParsers;

public final class ProfileFollowingRequest extends ApiRequest<ClipPage<Profile>> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/%d/following/");

    public ProfileFollowingRequest(int profileId, Response.Listener<ClipPage<Profile>> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        super(String.format(PATH, profileId), Method.GET, listener, errorListener, activity);
        putParam("types", "user");
    }

    @Override
    protected Response<ClipPage<Profile>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseProfilePage(response);
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }

    /**
     * Unlike the id constructor, this one adds no types parameter of its own.
     */
    public ProfileFollowingRequest(URL url, Response.Listener<ClipPage<Profile>> listener,
            Response.ErrorListener errorListener) {
        super(url.toString(), Method.GET, listener, errorListener);
    }
}
