/*
 * Uses the URL's string form unchanged with the superclass constructor that takes no activity, so
 * no path template or parameters are added here. The reply is parsed by parseClipPage.
 */
package api.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import java.net.URL;
import model.Clip;
import result.ClipPage;
import result.ResponseParsers;

/**
 * Clip page request for an arbitrary URL.
 */
public final class ClipsUrlRequest extends ApiRequest<ClipPage<Clip>> {

    public ClipsUrlRequest(URL url, Response.Listener<ClipPage<Clip>> listener,
            Response.ErrorListener errorListener) {
        super(url.toString(), Method.GET, listener, errorListener);
    }
    
    @Override
    protected Response<ClipPage<Clip>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseClipPage(response);
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
