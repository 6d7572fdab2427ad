/*
 * Lists what a profile follows as a page of Tag objects, with the numeric profile id filling the
 * path. setTypes filters the result by joining its arguments with commas; after getUrl encodes it,
 * ("team", "league") is sent as types=team%2Cleague. The URL constructor uses a given address and
 * passes no activity.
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

public final class ShowTagsRequest extends ApiRequest<ClipPage<Tag>> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/%d/following/");

    public ShowTagsRequest(int id, Response.Listener<ClipPage<Tag>> listener, Response.ErrorListener errorListener, BaseActivity context) {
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

    public void setTypes(String... types) {
        putParam("types", TextUtils.join(",", types));
    }

    public ShowTagsRequest(URL url, Response.Listener<ClipPage<Tag>> listener, Response.ErrorListener errorListener) {
        super(url.toString(), Request.Method.GET, listener, errorListener);
    }
}
