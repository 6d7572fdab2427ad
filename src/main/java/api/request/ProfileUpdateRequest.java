/*
 * Updates the current user's profile with a PATCH whose JSON body holds only the fields the caller
 * supplied, and parses the reply into the returned Profile.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import java.util.List;
import model.Profile;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import result.ResponseParsers;

public final class ProfileUpdateRequest extends BodyApiRequest<Profile> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/current/");

    public ProfileUpdateRequest(String name, String username, List<String> favoriteNetworks,
            Boolean welcomeFlowCompleted, Response.Listener<Profile> listener, Response.ErrorListener errorListener, BaseActivity activity) {
        super(PATH, Method.PATCH, buildUpdateBody(name, username, favoriteNetworks, welcomeFlowCompleted),
                listener, errorListener, activity);
    }

    /**
     * Each argument is optional, and a null leaves its key out: all nulls give {}, and a name
     * alone gives {"name":...}. welcomeFlowCompleted is a boxed Boolean, so absent stays distinct
     * from false. An empty list still writes "favorite_networks": [], which differs from passing
     * null. A JSONException is rethrown unchecked and escapes from the constructor.
     */
    private static String buildUpdateBody(String name, String username, List<String> favoriteNetworks,
            Boolean welcomeFlowCompleted) {
        JSONObject body = new JSONObject();
        try {
            if (name != null) {
                body.put("name", name);
            }
            if (username != null) {
                body.put("username", username);
            }
            if (favoriteNetworks != null) {
                JSONArray array = new JSONArray();
                // The networks go into the JSON array in the list's own order.
                for (String network : favoriteNetworks) {
                    array.put(network);
                }
                body.put("favorite_networks", array);
            }
            if (welcomeFlowCompleted != null) {
                body.put("welcome_flow_completed", welcomeFlowCompleted);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Error building ProfileUpdateRequest", e);
        }
        return body.toString();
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
