/*
 * Exchanges a refresh token for a new AuthToken by POSTing parameters to the OAuth2 access-token
 * endpoint. The reply is parsed with ResponseParsers.parseAuthToken.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import model.AuthToken;
import result.ResponseParsers;

public final class RefreshTokenRequest extends ApiRequest<AuthToken> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/oauth2/access_token/");


	public RefreshTokenRequest(String refreshToken,
			Response.Listener<AuthToken> onSuccess,
			Response.ErrorListener onError) {
		super(endpoint, Method.POST, onSuccess, onError);
		// The parameters are added after super because putParam works on the request that super
		// has just built.
		addParams(refreshToken);
	}

	/**
	 * Sends grant_type "refresh_token" along with the client id and client secret from ApiSecrets
	 * and the caller's token.
	 */
	private void addParams(String refreshToken) {
		putParam("client_id", ApiSecrets.getClientId());
		putParam("client_secret", ApiSecrets.getClientSecret());
		putParam("grant_type", "refresh_token");
		putParam("refresh_token", refreshToken);
	}

	@Override
	protected Response<AuthToken> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseAuthToken(response);
	}

}
