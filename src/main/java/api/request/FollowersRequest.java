package api.request;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import result.ClipPage;
import result.ResultParser;

public final class FollowersRequest extends ApiRequest<ClipPage<Profile>> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/profiles/%d/followers/");

	public FollowersRequest(int profileId,
						  p_2.b_2<ClipPage<Profile>> onSuccess,
						  p_2.a_2 onFailure,
						  BaseActivity host) {
		// profileId fills the %d placeholder, so 42 gives a path ending profiles/42/followers/.
		super(String.format(endpoint, profileId), 0, onSuccess, onFailure, host);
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
