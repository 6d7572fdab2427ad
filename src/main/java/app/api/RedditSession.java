/*
 * Keeps the state for a signed-in Reddit account: OAuth token, profile name, selected subreddit
 * and a short list of recent subreddits. Each piece lives in a static field that is filled lazily
 * from PrefsStore on first read and is updated by both the save and clear methods, keeping memory
 * and preferences in step. The token is stored as JSON through ApiJson.tokenToJson and read back
 * with tokenFromJson. getHeaders builds request headers from it and throws when no token exists.
 * saveSubreddit keeps the five most recent subreddits, with the newest first, and leaves out the
 * user's own profile.
 */
package app.api;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.collection.ArrayMap;

import app.network.AuthAccountException;

import model.RedditToken;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

public final class RedditSession {
    private static final String logTag = AppUtils.buildLogTag(RedditSession.class);
    /**
     * Built when the class is loaded, so the application instance must already exist by then.
     */
    public static final String userAgent = "android:" + RkApplication.getInstance().getPackageName() + ":" + AppUtils.getAppVersionName()
            + " (by /u/exampleapp-dev)";

    /**
     * Lazily filled caches. A null value means "not loaded yet", so a key missing from preferences
     * is looked up again on every call.
     */
    private static String clientId, authHeader, profileCache, subredditCache;
    private static RedditToken token;
    private static ArrayList<String> recentSubreddits;

    public static void clearToken() {
        token = null;
        PrefsStore.remove("reddit_token");
    }

    public static void clearProfile() {
        profileCache = null;
        PrefsStore.remove("reddit_profile");
    }

    public static void clearSubreddit() {
        subredditCache = null;
        PrefsStore.remove("reddit_subreddit");
    }

    public static RedditToken getToken() {
        if (token == null) {
            try {
                // The stored JSON is parsed with no previous token, so its "refresh_token" key is
                // required. saveToken writes it through tokenToJson.
                final String json = PrefsStore.getString("reddit_token", null);

                if (json != null) {
                    token = ApiJson.tokenFromJson(new JSONObject(json), null);
                }
            } catch (JSONException e) {
                // On a parse error the token stays null and the method returns null, so the next
                // call tries the parse again.
                Log.e(logTag, "Error reading reddit", e);
            }
        }

        return token;
    }

    public static String getAuthHeader() {
        if (authHeader == null) {
            // Basic credentials made of the client id and an empty password ("id:"). NO_WRAP keeps
            // Base64 from adding a line break, which would break the header value.
            authHeader = "Basic " + Base64.encodeToString((getClientId() + ":").getBytes(), Base64.NO_WRAP);
        }
        return authHeader;
    }

    public static Map<String, String> getHeaders() {
        try {
            final Map<String, String> hm = new ArrayMap<>();
            hm.put("User-Agent", userAgent);
            hm.put("Accept", "application/json");

            final RedditToken currentToken = getToken();

            if (currentToken != null) {
                hm.put("Authorization", "Bearer " + currentToken.accessToken);
            } else {
                // Missing authentication is reported as an exception rather than a header map
                // without Authorization.
                throw new AuthAccountException("Failed to generate auth header");
            }

            return hm;
        } catch (Throwable thrown) {
            // Passes any throwable, including checked ones such as the exception above, out of a
            // method that declares none.
            throw sneakyRethrow(thrown);
        }
    }

    public static String getClientId() {
        if (clientId == null) {
            clientId = "YOUR_REDDIT_CLIENT_ID";
        }
        return clientId;
    }

    public static String getProfile() {
        if (profileCache == null) {
            profileCache = PrefsStore.getString("reddit_profile", null);
        }
        return profileCache;
    }

    public static List<String> getRecentSubreddits() {
        if (recentSubreddits == null) {
            // The capacity of 5 matches the limit enforced in saveSubreddit.
            recentSubreddits = new ArrayList<>(5);

            final String csv = PrefsStore.getString("reddit_recents", null);

            if (csv != null) {
                // Stored as comma-joined text by saveRecents; for example, "a,b" becomes [a, b],
                // and an empty string gives an empty list. The returned list is the cached list
                // itself, which saveSubreddit changes in place.
                final String[] values = TextUtils.split(csv, ",");
                recentSubreddits.addAll(Arrays.asList(values));
            }
        }
        return recentSubreddits;
    }

    public static String getSubreddit() {
        if (subredditCache == null) {
            subredditCache = PrefsStore.getString("reddit_subreddit", null);
            // When no subreddit was chosen, it falls back to the user's profile name.
            // saveSubreddit stores it and fills the cache; because it equals the profile, the
            // recents list stays unchanged.
            if (subredditCache == null) {
                final String profile = getProfile();
                if (profile != null) {
                    RedditSession.saveSubreddit(profile);
                }
            }
        }
        return subredditCache;
    }

    public static boolean isEnabled() {
        return PrefsStore.getBoolean(RkApplication.getInstance().getString(R.string.preference_key_reddit), false);
    }

    public static void saveToken(RedditToken token) {
        try {
            // Preferences are written before the cache. If serialising fails, neither one changes.
            PrefsStore.putString("reddit_token", ApiJson.tokenToJson(token).toString());
            RedditSession.token = token;
        } catch (JSONException e) {
            Log.e(logTag, "Error writing reddit", e);
        }
    }

    public static void saveProfile(String profile) {
        PrefsStore.putString("reddit_profile", profile);
        profileCache = profile;
    }

    private static void saveRecents(ArrayList<String> recents) {
        recentSubreddits = recents;
        PrefsStore.putString("reddit_recents", TextUtils.join(",", recents));
    }

    public static void setEnabled(boolean enabled) {
        PrefsStore.putBoolean(RkApplication.getInstance().getString(R.string.preference_key_reddit), enabled);
    }

    public static void saveSubreddit(String subreddit) {
        PrefsStore.putString("reddit_subreddit", subreddit);
        subredditCache = subreddit;

        // The user's own profile is never added to the recents list.
        if (!subreddit.equals(getProfile())) {
            ArrayList<String> recents = (ArrayList<String>) getRecentSubreddits();

            if (recents != null) {
                // The name is moved to the front and the list is capped at five. For example,
                // [a,b,c,d,e] plus f gives [f,a,b,c,d], and [a,b,c,d,e] plus c gives [c,a,b,d,e],
                // since removing c first leaves only four entries.
                recents.remove(subreddit);
                if (recents.size() == 5) {
                    recents.remove(4);
                }
                recents.add(0, subreddit);
            } else {
                recents = new ArrayList<>(5);
                recents.add(subreddit);
            }

            saveRecents(recents);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // Type erasure turns the cast into a no-op, so the original throwable is thrown unchanged.
        // T is inferred as RuntimeException at the call site, which is why callers need not
        // declare checked exceptions.
        throw (T) thrown;
    }
}
