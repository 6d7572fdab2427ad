/*
 * Searches clips with a GET on the clip collection path and parses the reply into a ClipPage of
 * clips. Callers narrow the search by calling the setters after construction, and each setter
 * stores one query parameter through putParam.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Clip;
import result.ClipPage;
import result.ResponseParsers;

public final class ClipSearchRequest extends ApiRequest<ClipPage<Clip>> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/clips/");

    public ClipSearchRequest(Response.Listener<ClipPage<Clip>> listener,
            Response.ErrorListener errorListener, BaseActivity activity) {
        super(PATH, Method.GET, listener, errorListener, activity);
    }

    @Override
    protected Response<ClipPage<Clip>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseClipPage(response);
    }

    /**
     * Only one leading '#' is dropped, so "#cats" is sent as cats and "##cats" as #cats; a null
     * hashtag throws NullPointerException at startsWith.
     */
    public void setHashtag(String hashtag) {
        if (hashtag.startsWith("#")) {
            hashtag = hashtag.substring(1);
        }
        putParam("hashtag", hashtag);
    }

    /**
     * The id is stored as its decimal string, e.g. 42 becomes "42".
     */
    public void setProgram(int programId) {
        putParam("program", String.valueOf(programId));
    }

    public void setQuery(String query) {
        putParam("query", query);
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
