/*
 * Fetches the tags under one genre id with an authenticated GET and parses them into a page of Tag
 * objects. There is no URL constructor, so only the fixed path is requested, with the id in place
 * of %s; "rock" gives .../tags/rock/.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import app.net.ApiSecrets;
import host.BaseActivity;
import model.Tag;
import result.ClipPage;
import result.ResponseParsers;

public final class GenresRequest extends ApiRequest<ClipPage<Tag>> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/tags/%s/");

    public GenresRequest(String genreId, Response.Listener<ClipPage<Tag>> listener,
                         Response.ErrorListener errorListener, BaseActivity context) {
        super(String.format(PATH, genreId), Request.Method.GET, listener, errorListener, context);
    }

    @Override
    protected Response<ClipPage<Tag>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseTags(response);
    }

    @Override
    protected int getAuthType() {
        return 2;
    }
}
