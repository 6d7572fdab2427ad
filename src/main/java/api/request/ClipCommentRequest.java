/*
 * Posts a new comment on one clip. The clip id fills the path template, the text is wrapped in a
 * JSON body, and the reply is parsed into a Comment by ResponseParsers.parseComment.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Comment;
import org.json.JSONException;
import org.json.JSONObject;
import result.ResponseParsers;

public final class ClipCommentRequest extends BodyApiRequest<Comment> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/clips/%s/comments/");

    public ClipCommentRequest(String clipId, String commentText, Response.Listener<Comment> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        super(String.format(PATH, clipId), Method.POST, buildCommentBody(commentText), listener, errorListener, activity);
    }

    /**
     * Builds {"text": commentText}. org.json removes a key whose value is null, so a null text
     * yields {}. A JSONException is rethrown unchecked and escapes from the constructor.
     */
    private static String buildCommentBody(String commentText) {
        JSONObject body = new JSONObject();
        try {
            body.put("text", commentText);
        } catch (JSONException e) {
            throw new RuntimeException("Error building CommentCreateRequest", e);
        }
        return body.toString();
    }

    @Override
    protected Response<Comment> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseComment(response);
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
