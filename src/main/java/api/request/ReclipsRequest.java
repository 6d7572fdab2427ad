package api.request;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import host.BaseActivity;
import model.Profile;
import result.ClipPage;
import result.ResultParser;

public final class ReclipsRequest extends ApiRequest<ClipPage<Profile>> {

	private final static String endpoint = ApiSecrets.buildUrl("/api/v3/clips/%s/reclips/");

	public ReclipsRequest(String clipId,
						  p_2.b_2<ClipPage<Profile>> onSuccess,
						  p_2.a_2 onFailure,
						  BaseActivity host) {
		// clipId fills %s as given, so "abc" gives a path ending clips/abc/reclips/. The reply is
		// read as a page of profiles.
		super(String.format(endpoint, clipId), 0, onSuccess, onFailure, host);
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
