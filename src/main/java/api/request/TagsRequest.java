/*
 * Fetches tags for an object id with an authenticated GET and parses them into a page of Tag
 * objects. The setters add optional query parameters before the request is queued. Each call
 * replaces any earlier value for its key, and getUrl encodes them all later. The URL constructor
 * uses the given address unchanged and keeps no activity.
 */
package api.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.net.URL;

import app.net.ApiSecrets;
import host.BaseActivity;
import model.Tag;
import result.ClipPage;
import result.ResponseParsers;

// Pulls tag data using object id
public final class TagsRequest extends ApiRequest<ClipPage<Tag>> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/objects/%s/");

    public TagsRequest(String id, Response.Listener<ClipPage<Tag>> listener, Response.ErrorListener errorListener, BaseActivity context) {
        super(String.format(PATH, id), Request.Method.GET, listener, errorListener, context);
    }

    @Override
    protected int getAuthType() {
        return 2;
    }

    @Override
    protected Response<ClipPage<Tag>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseTags(response);
    }

    // Filter by league
    public void setLeagueId(int leagueId) {
        // A league id of 12 adds league_id=12.
        putParam("league_id", Integer.toString(leagueId));
    }

    // Result ordering
    public void setOrderBy(String orderBy) {
        putParam("orderby", orderBy);
    }

    // Search terms
    public void setQuery(String query) {
        putParam("query", query);
    }

    // Filter by tag type
    public void setTypes(String... types) {
        // setTypes("a", "b") is sent as types=a%2Cb once getUrl encodes the comma.
        putParam("types", TextUtils.join(",", types));
    }

    public TagsRequest(URL url, Response.Listener<ClipPage<Tag>> listener, Response.ErrorListener errorListener) {
        super(url.toString(), Request.Method.GET, listener, errorListener);
    }
}
