/*
 * Exchanges an email address and password for an OAuth2 access token using a password grant. The
 * constructor stores the client credentials, scope and user credentials as form parameters.
 * ApiRequest.getParams hands these to Volley's default body encoding, and the reply is parsed into
 * an AuthToken. No Authorization header is sent, because getAuthType keeps its default.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import app.net.ApiSecrets;
import model.AuthToken;
import result.ResponseParsers;

public final class CreateLoginRequest extends ApiRequest<AuthToken> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/oauth2/access_token/");

    public CreateLoginRequest(String emailAddress, String password, String scope,
            Response.Listener<AuthToken> listener, Response.ErrorListener errorListener) {
        super(PATH, Request.Method.POST, listener, errorListener);
        addOAuthParams(emailAddress, password, scope);
    }

    private void addOAuthParams(String emailAddress, String password, String scope) {
        putFormParam("client_id", ApiSecrets.getClientId());
        putFormParam("client_secret", ApiSecrets.getClientSecret());
        putFormParam("grant_type", "password");
        putFormParam("scope", scope);
        putFormParam("username", emailAddress);
        putFormParam("password", password);
    }

    @Override
    protected Response<AuthToken> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseAuthToken(response);
    }

}
