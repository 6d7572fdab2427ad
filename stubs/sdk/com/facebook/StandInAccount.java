// Stand-in for the Facebook sign-in service (com.facebook.*; a sign-in service is not rebuilt).
// Not a class of the real SDK: it holds the one Facebook account that a test or the start sets.
// Logins succeed only for this account and cancel while none is set; the Graph requests and the
// share dialog of the stand-in read and write its data.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class StandInAccount {
    private static StandInAccount current;

    public final String id;
    public final String name;
    public final String email;
    /** Where the profile picture is served; getProfilePictureUri adds width and height. */
    public final String pictureUrl;
    /** The permissions the user grants when a login asks for them; public_profile is always granted. */
    public final Set<String> grantedPermissions;
    /** Pages the user manages: objects with id, name, access_token and a tasks array. */
    public final JSONArray pages = new JSONArray();
    /** Everything posted through the stand-in: objects with id, target, message and link. */
    public final List<JSONObject> posts = Collections.synchronizedList(new ArrayList<>());

    final Set<String> issuedTokens = Collections.synchronizedSet(new HashSet<>());

    public StandInAccount(String id, String name, String email, String pictureUrl, Set<String> grantedPermissions) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.grantedPermissions = new HashSet<>(grantedPermissions);
        this.grantedPermissions.add("public_profile");
    }

    /** Sets the account that logins reach; null makes every login cancel. */
    public static synchronized void set(StandInAccount account) {
        current = account;
    }

    public static synchronized StandInAccount get() {
        return current;
    }

    public StandInAccount addPage(String pageId, String pageName, String... tasks) throws JSONException {
        pages.put(new JSONObject().put("id", pageId).put("name", pageName)
                .put("access_token", "page-" + UUID.randomUUID()).put("tasks", new JSONArray(tasks)));
        return this;
    }

    /**
     * A new user access token of this account, valid for the stand-in's Graph requests. It starts
     * with "fb-&lt;id&gt;." so that the stand-in server knows a returning user by it.
     */
    public String issueToken() {
        String token = "fb-" + id + "." + UUID.randomUUID();
        issuedTokens.add(token);
        return token;
    }

    /** Whether this account issued the token to its own user. */
    boolean issued(AccessToken token) {
        return id.equals(token.getUserId()) && issuedTokens.contains(token.getToken());
    }

    /** The page whose token this is, or null. */
    JSONObject pageForToken(String token) {
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.optJSONObject(i);
            if (page != null && page.optString("access_token").equals(token)) {
                return page;
            }
        }
        return null;
    }

    /** Stores a post on the target's feed and returns it with its new id. */
    public JSONObject post(String target, String message, String link) {
        JSONObject post = new JSONObject();
        try {
            post.put("id", target + "_" + (posts.size() + 1)).put("target", target)
                    .put("message", message).put("link", link);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        posts.add(post);
        return post;
    }
}
