package api.request;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import model.Clip;
import result.ClipPage;
import result.ResultParser;

/**
 * Unlike most requests here, it takes no host and does not override getAuthType, so it keeps the
 * base auth type.
 */
public final class IntroClipsRequest extends ApiRequest<ClipPage<Clip>>  {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/intro/clips/");

	public IntroClipsRequest(p_2.b_2<ClipPage<Clip>> onSuccess, p_2.a_2 onError) {
		super(endpoint, 0, onSuccess, onError);
	}

	@Override
	protected p_2<ClipPage<Clip>> I(k_2 response) {
		return ResultParser.parseIntroClips(response);
	}
}
