package api.request;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import result.ClipPage;
import result.ResultParser;

/**
 * Fetches a page of profiles. The query parameter is present only after setQuery has been called.
 */
public final class ProfileRequest extends ApiRequest<ClipPage<Profile>> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/");

	public ProfileRequest(
			p_2.b_2<ClipPage<Profile>> onSuccess,
			p_2.a_2 onError,
			BaseActivity host) {
		super(endpoint, 0, onSuccess, onError, host);
	}

	public void setQuery(String query) {
		addQueryParam("query", query);
	}

	@Override
	protected p_2<ClipPage<Profile>> I(k_2 response) {
		return ResultParser.parseProfilePage(response);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
