/*
 * Requests autocomplete suggestions for a hashtag as a page of strings parsed by ResponseParsers.
 * The first constructor adds the hashtag as a query parameter; the URL constructor uses the given
 * address unchanged. getAuthType is not overridden, so the headers carry only Accept.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.net.URL;

import app.net.ApiSecrets;
import result.ClipPage;
import result.ResponseParsers;

public final class AutocompleteRequest extends ApiRequest<ClipPage<String>> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/autocomplete/");

    public AutocompleteRequest(String hashtag, Response.Listener<ClipPage<String>> listener, Response.ErrorListener errorListener) {
        super(PATH, Request.Method.GET, listener, errorListener);

        putParam("hashtag", hashtag);
    }

    @Override
    protected Response<ClipPage<String>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseAutocomplete(response);
    }

    public AutocompleteRequest(URL url, Response.Listener<ClipPage<String>> listener, Response.ErrorListener errorListener) {
        super(url.toString(), Request.Method.GET, listener, errorListener);
    }
}
