/*
 * Runs a search with a GET that carries the caller's time zone and an optional location, plus a
 * query that can be added later through setQuery. Results become a list of SearchEntry through
 * ResponseParsers.parseSearchResults.
 */
package api.request;

import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import app.net.ApiSecrets;
import host.BaseActivity;
import model.SearchEntry;
import result.ResponseParsers;

import java.util.List;

public final class SearchRequest extends ApiRequest<List<SearchEntry>> {

	private static final String endpoint = ApiSecrets.buildUrl("/api/v3/search/");

	public SearchRequest(
			String timeZone,
			Location location,
			Response.Listener<List<SearchEntry>> onSuccess,
			Response.ErrorListener onError,
			BaseActivity host) {
		super(endpoint, Method.GET, onSuccess, onError, host);
		putParam("time_zone", timeZone);
		// Latitude and longitude are sent together, and only when a location is given.
		// Double.toString writes 51.5 as "51.5" but writes very small values in exponent form,
		// such as 0.0001 as "1.0E-4".
		if (location != null) {
			putParam("lat", Double.toString(location.getLatitude()));
			putParam("lon", Double.toString(location.getLongitude()));
		}
	}

	@Override
	protected Response<List<SearchEntry>> parseNetworkResponse(NetworkResponse response) {
		return ResponseParsers.parseSearchResults(response);
	}

	public void setQuery(String query) {
		putParam("query", query);
	}

	@Override
	protected int getAuthType() {
		return 2;
	}
}
