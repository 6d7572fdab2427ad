package api.request;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import result.ResultParser;

/**
 * Reads the current profile. It needs only the callbacks and host, and parses the reply as a
 * Profile.
 */
public final class CurrentProfileRequest extends ApiRequest<Profile> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/current/");

	public CurrentProfileRequest(p_2.b_2<Profile> onSuccess, p_2.a_2 onFailure, BaseActivity host) {
		super(endpoint, 0, onSuccess, onFailure, host);
	}

	@Override
	protected p_2<Profile> I(k_2 response) {
		return ResultParser.parseProfile(response);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}

}
