package api.request;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import host.BaseActivity;
import model.Clip;
import result.ClipPage;
import result.ResultParser;

public final class FeedRequest<T extends ClipPage<Clip>> extends ApiRequest<T> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/feeds/%s/");

	private final String feedName;

	public FeedRequest(String feedName,
			p_2.b_2<T> onSuccess,
			p_2.a_2 onError,
			BaseActivity host) {
		super(String.format(endpoint, feedName), 0, onSuccess, onError, host);
		this.feedName = feedName;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected p_2<T> I(k_2 response) {
		// Only the feed named "new" uses parseNewFeed, and every other name is read as a plain
		// clip page. The raw cast trusts that T matches the parser's result.
		if (feedName.equals("new")) {
			return (p_2<T>) (p_2) ResultParser.parseNewFeed(response);
		} else {
			return (p_2<T>) (p_2) ResultParser.parseClipPage(response);
		}
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
