package api.request;

import b1.k_2;
import b1.p_2;
import c1.g_2;
import config.ApiSecrets;
import host.BaseActivity;

public final class DeleteClipRequest extends ApiRequest<Void> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/clips/%s/");

	public DeleteClipRequest(String clipId,
							 p_2.b_2<Void> onSuccess,
							 p_2.a_2 onError,
							 BaseActivity host) {
		// clipId fills %s as given, so "abc" gives a path ending clips/abc/. The reply body is not
		// parsed.
		super(String.format(endpoint, clipId), 3, onSuccess, onError, host);
	}

	@Override
	protected p_2<Void> I(k_2 response) {
		return p_2.c(null, g_2.e(response));
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
