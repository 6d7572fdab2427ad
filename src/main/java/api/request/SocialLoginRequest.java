/*
 * Connects an account to a social provider by sending the provider's token as a JSON POST and
 * parsing a Session from the reply. The static helper builds the body before the superclass
 * constructor runs, and the constructor then installs its own retry policy. No Authorization
 * header is sent.
 */
package api.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.ApiSecrets;
import model.Session;
import result.ResponseParsers;

/**
 * Connects with a social provider using the specified access token
 *
 */
public final class SocialLoginRequest extends BodyApiRequest<Session> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/register/connect/");

    public SocialLoginRequest(String accessToken, String accessTokenSecret, int provider,
            Response.Listener<Session> listener, Response.ErrorListener errorListener) {
        super(PATH, Request.Method.POST, buildConnectJson(accessToken, accessTokenSecret, provider), listener, errorListener);

        // A 30000 ms timeout, one retry and Volley's default backoff multiplier; unlike the
        // registration request, this POST may be sent twice.
        RetryPolicy policy = new DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        setRetryPolicy(policy);
    }

    private static String buildConnectJson(String accessToken, String accessTokenSecret, int provider) {
        JSONObject json = new JSONObject();
        try {
            // As in registration, only provider 2 adds the token secret; for other providers
            // accessTokenSecret is ignored.
            if (provider == 2) {
                json.put("access_token_secret", accessTokenSecret);
            }
            json.put("access_token", accessToken);
            json.put("client_id", ApiSecrets.getClientId());
            json.put("provider", provider);
        } catch (JSONException e) {
            throw new RuntimeException("Error building SocialConnectRequest", e);
        }
        return json.toString();
    }

    @Override
    protected Response<Session> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseSocialSession(response);
    }
}
