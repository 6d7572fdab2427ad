// Stand-in for the Facebook sign-in service (com.facebook.*; a sign-in service is not rebuilt):
// Graph requests answered from the StandInAccount a test or the start has set. It knows "me"
// (id, name, and email when granted), "me/accounts" (the pages) and POST "<id>/feed" (stored in
// the account's posts); a token the account did not issue fails as LOGIN_RECOVERABLE (190).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread. */
    public void executeAsync() {
        // Computed on the main thread with no network and returns nothing, while the SDK sends the
        // request off the main thread and returns a GraphRequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private static GraphResponse error(int code, FacebookRequestError.Category category, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, category, message));
    }

    private GraphResponse execute() {
        StandInAccount account = StandInAccount.get();
        String token = accessToken != null ? accessToken.getToken() : null;
        JSONObject page = account != null && token != null ? account.pageForToken(token) : null;
        boolean userToken = account != null && token != null && account.issuedTokens.contains(token);
        // A page token passes here but then reaches only its own feed; in the Graph API, me with a
        // page token answers for the page.
        if (!userToken && page == null) {
            return error(190, FacebookRequestError.Category.LOGIN_RECOVERABLE, "Invalid OAuth access token");
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (path.equals("me") && httpMethod == HttpMethod.GET && userToken) {
                JSONObject me = new JSONObject().put("id", account.id).put("name", account.name);
                if (accessToken.getPermissions().contains("email") && account.email != null) {
                    me.put("email", account.email);
                }
                return new GraphResponse(me, null);
            }
            if (path.equals("me/accounts") && httpMethod == HttpMethod.GET && userToken) {
                return new GraphResponse(new JSONObject().put("data", account.pages), null);
            }
            if (path.endsWith("/feed") && httpMethod == HttpMethod.POST) {
                String target = path.substring(0, path.length() - "/feed".length());
                boolean own = userToken && (target.equals("me") || target.equals(account.id));
                boolean asPage = page != null && page.optString("id").equals(target);
                if (!own && !asPage) {
                    return error(200, FacebookRequestError.Category.OTHER, "Permissions error");
                }
                JSONObject post = account.post(asPage ? target : account.id,
                        parameters.getString("message"), parameters.getString("link"));
                return new GraphResponse(new JSONObject().put("id", post.getString("id")), null);
            }
        } catch (JSONException e) {
            return error(1, FacebookRequestError.Category.OTHER, e.getMessage());
        }
        return error(100, FacebookRequestError.Category.OTHER, "Unknown path components: /" + path);
    }
}
