package api.request;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import model.AuthToken;
import result.ResultParser;

public final class RefreshTokenRequest extends ApiRequest<AuthToken> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/oauth2/access_token/");


	public RefreshTokenRequest(String refreshToken,
			p_2.b_2<AuthToken> onSuccess,
			p_2.a_2 onError) {
		super(endpoint, 1, onSuccess, onError);
		addParams(refreshToken);
	}

	/**
	 * Client id and secret are sent with the refresh token and grant_type "refresh_token", as the
	 * OAuth 2 refresh grant expects.
	 */
	private void addParams(String refreshToken) {
		addParam("client_id", ApiSecrets.getClientId());
		addParam("client_secret", ApiSecrets.getClientSecret());
		addParam("grant_type", "refresh_token");
		addParam("refresh_token", refreshToken);
	}

	@Override
	protected p_2<AuthToken> I(k_2 response) {
		return ResultParser.parseAuthToken(response);
	}

}
