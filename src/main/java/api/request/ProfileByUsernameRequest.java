/*
 * Looks up a profile by username with a GET, putting the name into the path template through %s
 * and parsing the reply with parseProfile.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Profile;
import result.ResponseParsers;

public final class ProfileByUsernameRequest extends ApiRequest<Profile> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/username/%s/");

    public ProfileByUsernameRequest(String username, Response.Listener<Profile> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        // String.format inserts the username as given; a null username is formatted as the text
        // null.
        super(String.format(PATH, username), Method.GET, listener, errorListener, activity);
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
