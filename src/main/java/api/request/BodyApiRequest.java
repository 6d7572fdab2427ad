/*
 * Base class for requests that send a ready-made JSON string as the body, declared as UTF-8 JSON.
 * getBody and getBodyContentType are both final, so subclasses only supply the string through the
 * constructor, and form parameters set with putFormParam are never sent.
 */
package api.request;

import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

import host.BaseActivity;

public abstract class BodyApiRequest<T> extends ApiRequest<T> {
    private final String body;

    public BodyApiRequest(String path, int method, String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(path, method, listener, errorListener);

        this.body = body;
    }

    public BodyApiRequest(String path, int method, String body, Response.Listener<T> listener, Response.ErrorListener errorListener, BaseActivity context) {
        super(path, method, listener, errorListener, context);

        this.body = body;
    }

    @Override
    public final String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    private static final String DEFAULT_ENCODING = "utf-8";

    @Override
    public final byte[] getBody() {
        try {
            // A null body sends nothing; otherwise the text is encoded as UTF-8, so ["7"] becomes
            // five bytes.
            return (body == null) ? null : body.getBytes(DEFAULT_ENCODING);
        } catch (UnsupportedEncodingException uee) {
            // the body may hold tokens or credentials, so it is not logged
            VolleyLog.wtf(
                    "Unsupported Encoding while trying to get the request body bytes using %s",
                    DEFAULT_ENCODING);
            return null;
        }
    }
}
