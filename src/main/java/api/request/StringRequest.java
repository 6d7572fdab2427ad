/*
 * Issues a plain GET to any URL and delivers the response body, decoded as a String, to the
 * success listener.
 */
package api.request;

import java.io.UnsupportedEncodingException;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public final class StringRequest extends Request<String> {

	private final Response.Listener<String> listener;

	public StringRequest(String url, Response.Listener<String> onSuccess, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.listener = onSuccess;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, so "text/plain; charset=ISO-8859-1"
			// gives ISO-8859-1. When the header names no charset, utf-8 is used.
			String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
			String parsed = new String(response.data, charset);
			return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			// A charset name the platform does not support becomes a ParseError response instead
			// of a thrown exception.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(String response) {
		listener.onResponse(response);
	}
}
