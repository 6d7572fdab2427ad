// Stand-in (not a real service) for the Twitter and Reddit HTTP APIs the app calls, part of the stand-in server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Call;
import stubserver.ApiServer.Reply;

/**
 * Stand-in for the Twitter and Reddit HTTP APIs the app calls; part of the stand-in server of
 * ApiServer, NOT a real service. Requests arrive as /ext/&lt;host&gt;&lt;path&gt;. Twitter: OAuth 1.0a
 * request token, the authenticate page (it approves at once and redirects to the callback with a
 * verifier), access token, verify_credentials and statuses/update, each checking the OAuth
 * Authorization header and its token. Reddit: the authorize page (approves and redirects with a
 * code), access_token (authorization_code and refresh_token grants, Basic client auth), and
 * api/v1/me, search_reddit_names, r/{sr}/about and api/submit behind the Bearer tokens it issued.
 * The user name at either service is the authorize page's screen_name / username parameter
 * (default twitter_user / reddit_user).
 */
final class ExternalApis {
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final ApiServer server;
    // Twitter: request token -> {secret, callback, verifier, screen name}; access token -> {secret, user id}
    private final Map<String, String[]> twitterRequestTokens = new HashMap<>();
    private final Map<String, String[]> twitterAccessTokens = new HashMap<>();
    private final Map<String, Integer> twitterUsers = new HashMap<>();
    private final List<String> tweets = new ArrayList<>();
    // Reddit: code -> {client id, redirect uri, user}; access token -> {user, expiry}; refresh -> user
    private final Map<String, String[]> redditCodes = new HashMap<>();
    private final Map<String, String[]> redditAccess = new HashMap<>();
    private final Map<String, String> redditRefresh = new HashMap<>();
    private final List<String[]> submissions = new ArrayList<>();

    ExternalApis(ApiServer server) {
        this.server = server;
    }

    /**
     * The own API's social identity for a provider token. 1 Facebook: tokens come from the Facebook
     * SDK stand-in, which cannot be asked here; a token "fb-&lt;user id&gt;.&lt;random&gt;" names its user,
     * any other non-empty token is its own identity. 2 Twitter: a token and secret issued here.
     */
    String socialIdentity(int provider, String token, String secret) {
        if (provider == 1 && !token.isEmpty()) {
            return "facebook:" + (token.contains(".") ? token.substring(0, token.indexOf('.')) : token);
        }
        String[] access = twitterAccessTokens.get(token);
        if (provider == 2 && access != null && access[0].equals(secret)) {
            return "twitter:" + access[1];
        }
        return null;
    }

    Reply handle(Call c) throws Exception {
        String route = c.method + " " + c.host + c.path;
        switch (route) {
            case "POST api.twitter.com/oauth/request_token": {
                Map<String, String> oauth = oauth(c, false);
                String token = ApiServer.token(), secret = ApiServer.token();
                String callback = oauth.getOrDefault("oauth_callback", "https://app.example/twitter/callback");
                twitterRequestTokens.put(token, new String[] {secret, callback, null, null});
                return form("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            }
            case "GET api.twitter.com/oauth/authenticate": {
                String[] request = twitterRequestTokens.get(String.valueOf(c.param("oauth_token")));
                if (request == null) {
                    throw new ApiError(401, 0, twitterError(89, "Invalid or expired token."));
                }
                request[2] = ApiServer.token();
                request[3] = c.param("screen_name") == null ? "twitter_user" : c.param("screen_name");
                return redirect(request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token="
                        + c.param("oauth_token") + "&oauth_verifier=" + request[2]);
            }
            case "POST api.twitter.com/oauth/access_token": {
                String token = oauth(c, true).get("oauth_token");
                String[] request = twitterRequestTokens.get(token);
                if (request == null || request[2] == null || !request[2].equals(c.param("oauth_verifier"))) {
                    throw new ApiError(401, 0, twitterError(89, "Invalid or expired token."));
                }
                twitterRequestTokens.remove(token);
                int userId = twitterUsers.computeIfAbsent(request[3], name -> 1000 + twitterUsers.size());
                String access = userId + "-" + ApiServer.token(), secret = ApiServer.token();
                twitterAccessTokens.put(access, new String[] {secret, Integer.toString(userId), request[3]});
                return form("oauth_token=" + access + "&oauth_token_secret=" + secret + "&user_id=" + userId);
            }
            case "GET api.twitter.com/1.1/account/verify_credentials.json": {
                String[] user = twitterUser(c);
                // Only these five fields are returned, and name always equals screen_name; the
                // real verify_credentials response carries a much fuller user object, with the
                // display name separate from the screen name.
                return Reply.json(200, ApiServer.obj("id", Integer.parseInt(user[1])).put("name", user[2])
                        .put("screen_name", user[2]).put("default_profile_image", false)
                        .put("profile_image_url", ApiServer.BASE + "/media/twitter/" + user[1] + "_normal.png"));
            }
            case "POST api.twitter.com/1.1/statuses/update.json": {
                twitterUser(c);
                String status = c.param("status");
                // Length is counted in Java chars here, whereas real Twitter counts weighted
                // characters, with each URL counted at a fixed shortened length, so some texts it
                // accepts are rejected here and the reverse.
                if (status == null || status.isEmpty() || status.length() > 280) {
                    throw new ApiError(400, 0, twitterError(170, "Missing or too long status."));
                }
                // Any repeat of an earlier status is accepted here, while real Twitter refuses a
                // duplicate status with error 187.
                tweets.add(status);
                return Reply.empty();
            }
            case "GET www.reddit.com/api/v1/authorize.compact": {
                String client = c.param("client_id"), redirect = c.param("redirect_uri");
                // Any client_id is approved as long as it is present, and scope is not looked at;
                // real Reddit shows an error for an unregistered client or a redirect_uri that
                // does not match the app's registered one.
                if (client == null || redirect == null || !"code".equals(c.param("response_type"))) {
                    throw redditError(400, "Bad Request");
                }
                String code = ApiServer.token();
                redditCodes.put(code, new String[] {client, redirect,
                        c.param("username") == null ? "reddit_user" : c.param("username")});
                return redirect(redirect + "?state=" + ApiServer.enc(String.valueOf(c.param("state"))) + "&code=" + code);
            }
            case "POST www.reddit.com/api/v1/access_token":
                return redditToken(c);
            case "GET oauth.reddit.com/api/v1/me":
                return Reply.json(200, ApiServer.obj("subreddit", ApiServer.obj("display_name", "u_" + redditUser(c))));
            case "GET oauth.reddit.com/api/search_reddit_names": {
                redditUser(c);
                String query = String.valueOf(c.param("query")).toLowerCase();
                boolean exact = "true".equals(c.param("exact"));
                JSONArray names = new JSONArray();
                for (String name : subredditNames()) {
                    if (exact ? name.equalsIgnoreCase(query) : name.toLowerCase().startsWith(query)) {
                        names.put(name);
                    }
                }
                return Reply.json(200, ApiServer.obj("names", names));
            }
            case "POST oauth.reddit.com/api/submit":
                return submit(c);
            default:
                Matcher about = Pattern.compile("/r/([^/]+)/about").matcher(c.path);
                if (c.method.equals("GET") && c.host.equals("oauth.reddit.com") && about.matches()) {
                    redditUser(c);
                    JSONObject sr = subreddit(about.group(1));
                    if (sr == null) {
                        throw redditError(404, "Not Found");
                    }
                    return Reply.json(200, ApiServer.obj("data", ApiServer.obj("display_name", sr.getString("name"))
                            .put("public_description", sr.getString("description")).put("submit_text", sr.getString("submit_text"))));
                }
                throw redditError(404, "Not Found");
        }
    }

    private static Reply form(String body) {
        return Reply.bytes("application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(String location) {
        Reply r = new Reply();
        r.status = 302;
        r.location = location;
        return r;
    }

    private static JSONObject twitterError(int code, String message) throws JSONException {
        return ApiServer.obj("errors", new JSONArray().put(ApiServer.obj("code", code).put("message", message)));
    }

    private static ApiError redditError(int status, String message) throws JSONException {
        return new ApiError(status, 0, ApiServer.obj("message", message).put("error", status));
    }

    /** The parameters of an "OAuth k="v", ..." Authorization header; 401 without one (or without its token). */
    private static Map<String, String> oauth(Call c, boolean needToken) throws JSONException {
        String header = c.header("Authorization");
        Map<String, String> params = new HashMap<>();
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                params.put(m.group(1), java.net.URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        // Only the presence of oauth_consumer_key and oauth_signature (and oauth_token when
        // needToken is set) is checked, so a request with any signature passes; the real Twitter
        // API recomputes the OAuth 1.0a signature from the consumer and token secrets and rejects
        // a mismatch with error 32.
        if (!params.containsKey("oauth_consumer_key") || !params.containsKey("oauth_signature")
                || needToken && !params.containsKey("oauth_token")) {
            throw new ApiError(401, 0, twitterError(32, "Could not authenticate you."));
        }
        return params;
    }

    private String[] twitterUser(Call c) throws JSONException {
        String[] access = twitterAccessTokens.get(oauth(c, true).get("oauth_token"));
        if (access == null) {
            throw new ApiError(401, 0, twitterError(89, "Invalid or expired token."));
        }
        return access;
    }

    private Reply redditToken(Call c) throws JSONException {
        String auth = String.valueOf(c.header("Authorization"));
        if (!auth.startsWith("Basic ")) {
            throw redditError(401, "Unauthorized");
        }
        // Only the client id before the colon is kept, so the client secret in the Basic header is
        // never checked; real Reddit rejects a wrong secret with 401.
        String client = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        client = client.substring(0, Math.max(0, client.indexOf(':')));
        String grant = String.valueOf(c.param("grant_type")), user;
        boolean withRefresh = grant.equals("authorization_code");
        if (withRefresh) {
            String[] code = redditCodes.remove(String.valueOf(c.param("code")));
            if (code == null || !code[0].equals(client) || !code[1].equals(c.param("redirect_uri"))) {
                throw new ApiError(400, 0, ApiServer.obj("error", "invalid_grant"));
            }
            user = code[2];
        } else if (grant.equals("refresh_token")) {
            // The refresh token alone selects the user, with no check that it was issued to the
            // authenticating client, unlike real Reddit, which ties refresh tokens to their
            // client.
            user = redditRefresh.get(String.valueOf(c.param("refresh_token")));
            if (user == null) {
                throw new ApiError(400, 0, ApiServer.obj("error", "invalid_grant"));
            }
        } else {
            throw new ApiError(400, 0, ApiServer.obj("error", "unsupported_grant_type"));
        }
        String access = ApiServer.token();
        redditAccess.put(access, new String[] {user, Long.toString(System.currentTimeMillis() + 3600_000)});
        JSONObject json = ApiServer.obj("access_token", access).put("token_type", "bearer").put("expires_in", 3600)
                .put("scope", "identity read submit");
        if (withRefresh) {
            String refresh = ApiServer.token();
            redditRefresh.put(refresh, user);
            json.put("refresh_token", refresh);
        }
        return Reply.json(200, json);
    }

    private String redditUser(Call c) throws JSONException {
        String auth = String.valueOf(c.header("Authorization"));
        String[] access = auth.regionMatches(true, 0, "bearer ", 0, 7) ? redditAccess.get(auth.substring(7).trim()) : null;
        if (access == null || Long.parseLong(access[1]) < System.currentTimeMillis()) {
            throw redditError(401, "Unauthorized");
        }
        return access[0];
    }

    private List<String> subredditNames() throws JSONException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < server.subreddits.length(); i++) {
            names.add(server.subreddits.getJSONObject(i).getString("name"));
        }
        for (String[] access : redditAccess.values()) {
            if (!names.contains("u_" + access[0])) {
                names.add("u_" + access[0]);
            }
        }
        return names;
    }

    private JSONObject subreddit(String name) throws JSONException {
        for (int i = 0; i < server.subreddits.length(); i++) {
            if (server.subreddits.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
                return server.subreddits.getJSONObject(i);
            }
        }
        return subredditNames().contains(name)
                ? ApiServer.obj("name", name).put("description", "").put("submit_text", "") : null;
    }

    /** errors: SUBREDDIT_NOEXIST, NO_TEXT, ALREADY_SUB (same url in sr), RATELIMIT (one post a minute per user). */
    private Reply submit(Call c) throws JSONException {
        String user = redditUser(c), sr = String.valueOf(c.param("sr")), url = String.valueOf(c.param("url"));
        long now = System.currentTimeMillis();
        JSONArray errors = new JSONArray();
        JSONObject json = new JSONObject();
        if (subreddit(sr) == null) {
            errors.put(new JSONArray().put("SUBREDDIT_NOEXIST").put("that subreddit doesn't exist").put("sr"));
        } else if (c.param("title") == null || c.param("title").isEmpty()) {
            errors.put(new JSONArray().put("NO_TEXT").put("we need something here").put("title"));
        } else {
            for (String[] s : submissions) {
                if (s[0].equalsIgnoreCase(sr) && s[1].equals(url)) {
                    errors.put(new JSONArray().put("ALREADY_SUB").put("that link has already been submitted").put("url"));
                    break;
                }
                long wait = Long.parseLong(s[3]) + 60_000 - now;
                if (s[2].equals(user) && wait > 0) {
                    errors.put(new JSONArray().put("RATELIMIT").put("you are doing that too much").put("ratelimit"));
                    json.put("ratelimit", wait / 1000.0);
                    break;
                }
            }
        }
        if (errors.length() == 0) {
            submissions.add(new String[] {sr, url, user, Long.toString(now)});
        }
        return Reply.json(200, ApiServer.obj("json", json.put("errors", errors)));
    }
}
