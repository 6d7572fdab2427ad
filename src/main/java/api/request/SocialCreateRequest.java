/*
 * Registers a new user from a social provider's access token and profile details, sending them as
 * a JSON POST and parsing the reply into a Session. The static helper builds the body before the
 * superclass constructor runs, and the constructor then replaces the retry policy. getAuthType is
 * not overridden, so no token is sent.
 */
package api.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiSecrets;
import model.Session;
import result.ResponseParsers;

/**
 * Create a user based on the specified access token and other input parameters
 *
 */
public final class SocialCreateRequest extends BodyApiRequest<Session> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/register/social/");

    public SocialCreateRequest(String name, String username, String email, String avatarUrl,
            String accessToken, String accessTokenSecret, int provider,
            Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(PATH, Request.Method.POST, buildRegisterJson(name, username, email, avatarUrl,
                accessToken, accessTokenSecret, provider), listener, errorListener);

        // A 30000 ms timeout with zero retries, so the registration POST goes out once and fails
        // on timeout instead of being repeated.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                30000,
                0,
                0.0F);
        setRetryPolicy(policy);
    }

    private static String buildRegisterJson(String name, String username, String email,
                                            String avatarUrl, String accessToken, String accessTokenSecret,
                                            int provider) {
        JSONObject json = new JSONObject();
        try {
            // The secret is added only for provider 2; for every other provider accessTokenSecret
            // is ignored and the token is sent alone.
            if (provider == 2) {
                json.put("access_token_secret", accessTokenSecret);
            }
            json.put("access_token", accessToken);
            json.put("email", email);
            // Only the client id from ApiSecrets goes into this body; no client secret is added.
            json.put("client_id", ApiSecrets.getClientId());
            json.put("provider", provider);
            json.put("name", name);
            json.put("username", username);
            json.put("avatar", avatarUrl);
        } catch (JSONException e) {
            throw new RuntimeException("Error building SocialRegisterRequest", e);
        }

        return json.toString();
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseSocialSession(response);
    }
}
