/*
 * Lists the clips a profile voted on, optionally filtered to one vote direction through setVote,
 * and parses the reply with parseClipPage.
 */
package api.request;

import app.net.ApiSecrets;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import host.BaseActivity;
import model.Clip;
import result.ClipPage;
import result.ResponseParsers;

public final class ProfileVotesRequest extends ApiRequest<ClipPage<Clip>> {
    
    private static final String PATH = ApiSecrets.buildUrl("/api/v3/profiles/%d/votes/");

    public ProfileVotesRequest(int profileId, Response.Listener<ClipPage<Clip>> listener, Response.ErrorListener errorListener, BaseActivity activity) {
        super(String.format(PATH, profileId), Method.GET, listener, errorListener, activity);
    }

    @Override
    protected Response<ClipPage<Clip>> parseNetworkResponse(NetworkResponse response) {
        return ResponseParsers.parseClipPage(response);
    }

    /**
     * Only 1 or -1 pass. 0 or any other value throws IllegalArgumentException before putParam
     * runs, so nothing is stored. If setVote is never called, no vote parameter is set.
     */
    public void setVote(int vote) {
        if (vote != 1 && vote != -1) {
            throw new IllegalArgumentException("Vote must be 1 or -1");
        }
        putParam("vote", Integer.toString(vote));
    }
    
    @Override
    protected int getAuthType() {
        return 2;
    }
}
