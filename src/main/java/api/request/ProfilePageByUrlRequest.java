package api.request;

import java.net.URL;

import b1.k_2;
import b1.p_2;
import model.Profile;
import result.ClipPage;
import result.ResultParser;

public final class ProfilePageByUrlRequest extends ApiRequest<ClipPage<Profile>> {

	/**
	 * The URL is used as given, without ApiSecrets.buildUrl, so it must already be complete.
	 */
	public ProfilePageByUrlRequest(URL url, p_2.b_2<ClipPage<Profile>> onSuccess, p_2.a_2 onFailure) {
		super(url.toString(), 0, onSuccess, onFailure);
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
