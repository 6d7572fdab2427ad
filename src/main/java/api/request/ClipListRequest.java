package api.request;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import host.BaseActivity;
import model.Clip;
import result.ClipPage;
import result.ResultParser;

public final class ClipListRequest extends ApiRequest<ClipPage<Clip>> {

	public ClipListRequest(String endpoint,
			p_2.b_2<ClipPage<Clip>> onSuccess,
			p_2.a_2 onError,
			BaseActivity host) {
		// endpoint is a path passed to ApiSecrets.buildUrl, in the same "/api/v3/..." form as the
		// constants in other requests.
		super(ApiSecrets.buildUrl(endpoint), 0, onSuccess, onError, host);
	}

	@Override
	protected p_2<ClipPage<Clip>> I(k_2 response) {
		return ResultParser.parseClipPage(response);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
