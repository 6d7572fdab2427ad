/*
 * Loads a page of comments for one clip, parsed by ResponseParsers. The clip id replaces %s in the
 * path, so "abc" gives .../clips/abc/comments/. The URL constructor passes no activity, so that
 * form never shows the alert for errors 6 or 7, although auth type 2 still requests a token.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.net.URL;

import app.net.ApiSecrets;
import host.BaseActivity;
import model.Comment;
import result.ClipPage;
import result.ResponseParsers;

public final class CommentsRequest extends ApiRequest<ClipPage<Comment>> {
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/clips/%s/comments/");

    @Override
    protected int getAuthType() {
        return 2;
    }

    public CommentsRequest(String clipId, Response.Listener<ClipPage<Comment>> listener,
                           Response.ErrorListener errorListener, BaseActivity context) {
        super(String.format(PATH, clipId), Request.Method.GET, listener, errorListener, context);
    }

    public CommentsRequest(URL url, Response.Listener<ClipPage<Comment>> listener, Response.ErrorListener errorListener) {
        super(url.toString(), Request.Method.GET, listener, errorListener);
    }

    @Override
    protected Response<ClipPage<Comment>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseCommentsPage(response);
    }
}
