package api.request;

import android.location.Location;

import b1.k_2;
import b1.p_2;
import config.ApiSecrets;
import host.BaseActivity;
import model.SearchResult;
import result.ResultParser;

import java.util.List;

public final class SearchRequest extends ApiRequest<List<SearchResult>> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/search/");

	public SearchRequest(
			String timeZone,
			Location location,
			p_2.b_2<List<SearchResult>> onSuccess,
			p_2.a_2 onError,
			BaseActivity host) {
		super(endpoint, 0, onSuccess, onError, host);
		addQueryParam("time_zone", timeZone);
		// lat and lon are sent together or not at all, and a null location omits both.
		// Double.toString gives values such as "51.5".
		if (location != null) {
			addQueryParam("lat", Double.toString(location.getLatitude()));
			addQueryParam("lon", Double.toString(location.getLongitude()));
		}
	}

	@Override
	protected p_2<List<SearchResult>> I(k_2 response) {
		return ResultParser.parseSearchResults(response);
	}

	/**
	 * Adds query on top of the time_zone and location parameters set in the constructor.
	 */
	public void setQuery(String query) {
		addQueryParam("query", query);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
