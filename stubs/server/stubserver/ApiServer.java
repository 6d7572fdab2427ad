// Stand-in (not a real service) for the app's own JSON API server and the Twitter and Reddit HTTP APIs, on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own JSON API server (/api/v3/..., /api/v4/discover/) and for the Twitter
 * and Reddit HTTP APIs the app calls (reached as /ext/&lt;host&gt;&lt;path&gt; through the
 * external_api_base_url setting). It is NOT a real service: a small in-memory server on the JDK's
 * com.sun.net.httpserver, listening on 127.0.0.1:18080 only, for tests and local runs. Accounts,
 * tokens, clips, comments, follows, votes, reclips, activity and devices live in memory; networks,
 * shows, leagues, teams, genres and stations come from data.json, and schedules are computed from
 * the clock, so a programme is always live. Images and streams it hands out are generated
 * placeholders served by itself.
 */
public final class ApiServer {
    public static final int PORT = 18080;
    static final String BASE = "http://127.0.0.1:" + PORT;
    static final long TOKEN_LIFE_SECONDS = 3600;
    /** The OAuth client the app identifies itself as (app.net.ApiSecrets: api_client_id / api_client_secret). */
    static final String CLIENT_ID = "obdaria-android", CLIENT_SECRET = "obdaria-android-secret";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    final ExternalApis external;

    // Catalog (data.json)
    private final Map<Integer, Tag> tags = new LinkedHashMap<>();
    private final List<Station> stations = new ArrayList<>();
    final JSONArray subreddits;
    private String androidMinVersion;

    // State
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final Map<String, ClipRec> clips = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, String[]> devices = new HashMap<>();
    private int nextUserId = 1, nextClipId = 1, nextCommentId = 1, nextNoteId = 1;

    static final class Tag {
        int id, league;
        String type, slug, name, description, website;
        List<Integer> children = new ArrayList<>();
        String followId() { return type + ":" + slug; }
    }

    static final class Station {
        int id, network, slotMinutes, index;
        String name, callsign, timezone;
        List<JSONObject> programs = new ArrayList<>();
    }

    static final class User {
        int id, avatarVersion;
        String username, name, email, password, socialId, avatarUrl, avatarType;
        byte[] avatar;
        boolean welcomeDone;
        JSONArray favoriteNetworks;
        Set<Integer> followingUsers = new LinkedHashSet<>();
        Set<String> followingTags = new LinkedHashSet<>();
    }

    static final class ClipRec {
        String id, caption;
        int owner, schedule, plays;
        long created, start, end, thumb;
        Set<Integer> reclips = new LinkedHashSet<>();
        Map<Integer, Integer> votes = new HashMap<>();
        List<JSONObject> comments = new ArrayList<>();
    }

    static final class Note {
        int id, to, from, type;
        boolean read;
        long created;
        String message, clip;
    }

    /** An error reply: the own API sends {"code": n, "detail": {...}} (see names-server.md). */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status, code;
        final JSONObject detail;

        ApiError(int status, int code, String text) {
            this(status, code, obj("detail", text));
        }

        ApiError(int status, int code, JSONObject detail) {
            super(detail.toString());
            this.status = status;
            this.code = code;
            this.detail = detail;
        }
    }

    static final class Call {
        String method, path, host;
        Map<String, String> query = new LinkedHashMap<>();
        Map<String, String> form = new LinkedHashMap<>();
        Map<String, List<String>> headers;
        byte[] body;
        Matcher m;
        User user;

        String param(String key) {
            return query.containsKey(key) ? query.get(key) : form.get(key);
        }

        String header(String key) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(key) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        JSONObject json() {
            try {
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new ApiError(400, 0, "Body must be a JSON object");
            }
        }

        JSONArray jsonArray() {
            try {
                return new JSONArray(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new ApiError(400, 0, "Body must be a JSON array");
            }
        }
    }

    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        String location;

        static Reply json(int status, Object json) {
            Reply r = new Reply();
            r.status = status;
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply bytes(String type, byte[] body) {
            Reply r = new Reply();
            r.type = type;
            r.body = body;
            return r;
        }

        static Reply empty() {
            Reply r = new Reply();
            r.status = 204;
            return r;
        }
    }

    interface Handler {
        Reply handle(Call c) throws Exception;
    }

    interface Json<T> {
        Object apply(T item) throws JSONException;
    }

    interface Test<T> {
        boolean test(T item) throws JSONException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String regex, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.auth = auth;
            this.handler = handler;
        }
    }

    private ApiServer() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(readAll(ApiServer.class.getResourceAsStream("data.json")),
                StandardCharsets.UTF_8));
        androidMinVersion = data.getString("android_min_version");
        loadTags(data.getJSONArray("networks"), "network");
        loadTags(data.getJSONArray("leagues"), "league");
        loadTags(data.getJSONArray("teams"), "team");
        loadTags(data.getJSONArray("shows"), "show");
        loadTags(data.getJSONArray("genres"), "tag");
        JSONArray st = data.getJSONArray("stations");
        for (int i = 0; i < st.length(); i++) {
            JSONObject o = st.getJSONObject(i);
            Station s = new Station();
            s.index = i;
            s.id = o.getInt("id");
            s.name = o.getString("name");
            s.callsign = o.getString("callsign");
            s.network = o.getInt("network");
            s.timezone = o.getString("timezone");
            s.slotMinutes = o.getInt("slot_minutes");
            JSONArray p = o.getJSONArray("programs");
            for (int j = 0; j < p.length(); j++) {
                s.programs.add(p.getJSONObject(j));
            }
            stations.add(s);
        }
        subreddits = data.getJSONArray("subreddits");
        external = new ExternalApis(this);
        addRoutes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
    }

    private void loadTags(JSONArray list, String type) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Tag t = new Tag();
            t.id = o.getInt("id");
            t.type = type;
            t.slug = o.getString("slug");
            t.name = o.getString("name");
            t.description = o.optString("description", null);
            t.website = o.optString("website", null);
            t.league = o.optInt("league");
            JSONArray shows = o.optJSONArray("shows");
            for (int j = 0; shows != null && j < shows.length(); j++) {
                t.children.add(shows.getInt(j));
            }
            tags.put(t.id, t);
        }
    }

    /** Starts a server on 127.0.0.1:18080; tests call this and stop() in-process. */
    public static ApiServer start() {
        try {
            ApiServer server = new ApiServer();
            server.http.start();
            return server;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot start the stand-in API server on port " + PORT, e);
        }
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The status endpoint's android_min_version (data.json gives the start value). */
    public synchronized void setAndroidMinVersion(String version) {
        androidMinVersion = version;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in API server (not a real service) on " + BASE + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        Call c = new Call();
        try {
            c.method = ex.getRequestMethod();
            c.path = ex.getRequestURI().getRawPath();
            c.headers = ex.getRequestHeaders();
            c.body = readAll(ex.getRequestBody());
            parseForm(ex.getRequestURI().getRawQuery(), c.query);
            String type = c.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(c.body, StandardCharsets.UTF_8), c.form);
            }
            // One lock on the server covers every dispatch, so the plain maps and id counters are
            // never touched by two requests at once; reading the request and writing the reply
            // stay outside it.
            synchronized (this) {
                reply = dispatch(c);
            }
        } catch (ApiError e) {
            // Calls under /ext/ have c.host set and get the bare detail object; the own API's
            // errors are wrapped as {"code": n, "detail": ...}.
            reply = c.host != null ? Reply.json(e.status, e.detail)
                    : Reply.json(e.status, "{\"code\":" + e.code + ",\"detail\":" + e.detail + "}");
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, "{\"code\":1,\"detail\":" + obj("detail", String.valueOf(e)) + "}");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        boolean noBody = reply.status == 204 || reply.status == 302;
        ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!noBody) {
                out.write(reply.body);
            }
        }
    }

    private Reply dispatch(Call c) throws Exception {
        if (c.path.startsWith("/ext/")) {
            String rest = c.path.substring(5);
            int slash = rest.indexOf('/');
            c.host = slash < 0 ? rest : rest.substring(0, slash);
            // For example /ext/h/a/b becomes host h and path /a/b; /ext/h with no further slash
            // gets path /.
            c.path = slash < 0 ? "/" : rest.substring(slash);
            return external.handle(c);
        }
        boolean pathFound = false;
        // Routes are tried in addRoutes order and the first whose pattern and method match wins,
        // so the clip and schedule .wav routes must stay ahead of the catch-all
        // /(media|thumbnail)/.* GET route; a path matched only under other methods answers 405, no
        // match at all 404.
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(c.path);
            if (!m.matches()) {
                continue;
            }
            pathFound = true;
            if (!r.method.equals(c.method)) {
                continue;
            }
            c.m = m;
            c.user = bearerUser(c.header("Authorization"));
            if (r.auth && c.user == null) {
                throw new ApiError(401, 1, "Authentication credentials were not provided or have expired.");
            }
            return r.handler.handle(c);
        }
        throw pathFound ? new ApiError(405, 1, "Method not allowed") : new ApiError(404, 1, "Not found");
    }

    private User bearerUser(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        String token = auth.substring(7).trim();
        Long expiry = accessExpiry.get(token);
        // An unknown or expired token yields no user: routes needing auth then answer 401, and
        // open routes run as an anonymous caller.
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return null;
        }
        return users.get(accessTokens.get(token));
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static JSONObject obj(String key, Object value) {
        try {
            return new JSONObject().put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A solid PNG whose colour follows the key, so different images are told apart. */
    static Reply placeholderPng(String key, Call c) throws IOException {
        int width = 320;
        try {
            width = Math.max(16, Math.min(1280, Integer.parseInt(c.param("width"))));
        } catch (NumberFormatException | NullPointerException ignored) {
        }
        BufferedImage img = new BufferedImage(width, Math.max(9, width * 9 / 16), BufferedImage.TYPE_INT_RGB);
        // The hue comes from the key's hash, so one path always gets the same colour; the default
        // 320 width gives a 320 by 180 image, and width is held to 16 to 1280.
        Color color = Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.5f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Reply.bytes("image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- routes

    private void route(String method, String regex, boolean auth, Handler h) {
        routes.add(new Route(method, regex, auth, h));
    }

    private void addRoutes() {
        final String v3 = "/api/v3";
        route("GET", v3 + "/status/", false, c -> Reply.json(200, new JSONObject()
                .put("services_server", BASE).put("android_min_version", androidMinVersion)
                .put("status", obj("code", 0).put("message", "OK"))));
        // Accounts and tokens
        route("POST", v3 + "/register/", false, this::register);
        route("POST", v3 + "/register/username/", false, c -> {
            checkUsername(c.json().optString("username"), c.user);
            return Reply.empty();
        });
        route("POST", v3 + "/register/connect/", false, c -> socialSession(c.json(), false));
        route("POST", v3 + "/register/social/", false, c -> socialSession(c.json(), true));
        route("POST", v3 + "/oauth2/access_token/", false, this::accessToken);
        route("POST", v3 + "/users/change_password/", true, this::changePassword);
        // Profiles
        route("GET", v3 + "/profiles/", true, c -> page(c, filter(users.values(),
                u -> c.param("query") == null || contains(u.username, c.param("query")) || contains(u.name, c.param("query"))),
                u -> profileJson(u, c.user)));
        route("GET", v3 + "/profiles/current/", true, c -> Reply.json(200, profileJson(c.user, c.user)));
        route("PATCH", v3 + "/profiles/current/", true, this::updateProfile);
        route("PATCH", v3 + "/profiles/current/change_email/", true, c -> {
            String email = c.json().optString("email");
            checkEmail(email, c.user);
            c.user.email = email;
            return Reply.json(200, profileJson(c.user, c.user));
        });
        route("PATCH", v3 + "/profiles/current/following/", true, c -> follow(c, true));
        route("POST", v3 + "/profiles/current/following/unfollow/", true, c -> follow(c, false));
        route("POST", v3 + "/profiles/find_friends/", true, this::findFriends);
        route("GET", v3 + "/profiles/username/([^/]+)/", true,
                c -> Reply.json(200, profileJson(userByName(URLDecoder.decode(c.m.group(1), StandardCharsets.UTF_8)), c.user)));
        route("GET", v3 + "/profiles/(\\d+)/", true, c -> Reply.json(200, profileJson(user(c.m.group(1)), c.user)));
        route("PATCH", v3 + "/profiles/(\\d+)/", true, this::uploadAvatar);
        route("GET", v3 + "/profiles/(\\d+)/clips/", true, c -> {
            User u = user(c.m.group(1));
            return clipPage(c, clip -> clip.owner == u.id);
        });
        route("GET", v3 + "/profiles/(\\d+)/votes/", true, c -> {
            User u = user(c.m.group(1));
            int vote = Integer.parseInt(c.param("vote"));
            return clipPage(c, clip -> clip.votes.getOrDefault(u.id, 0) == vote);
        });
        route("GET", v3 + "/profiles/(\\d+)/followers/", true, c -> {
            User u = user(c.m.group(1));
            return page(c, filter(users.values(), f -> f.followingUsers.contains(u.id)), f -> profileJson(f, c.user));
        });
        route("GET", v3 + "/profiles/(\\d+)/following/", true, this::following);
        // Clips
        route("GET", v3 + "/clips/", true, this::searchClips);
        route("POST", v3 + "/clips/", true, this::createClip);
        route("GET", v3 + "/clips/([^/]+)/", true, c -> Reply.json(200, clipJson(clip(c.m.group(1)), c.user)));
        route("DELETE", v3 + "/clips/([^/]+)/", true, c -> {
            ClipRec clip = clip(c.m.group(1));
            if (clip.owner != c.user.id) {
                throw new ApiError(403, 1, "Only the owner may delete a clip");
            }
            clips.remove(clip.id);
            notes.removeIf(n -> clip.id.equals(n.clip));
            return Reply.empty();
        });
        route("GET", v3 + "/clips/([^/]+)/embed/", false, c -> {
            ClipRec clip = clip(c.m.group(1));
            return Reply.bytes("text/plain; charset=utf-8", ("<iframe src=\"" + BASE + "/media/clips/" + clip.id
                    + "/hd.wav\" width=\"640\" height=\"360\" frameborder=\"0\"></iframe>").getBytes(StandardCharsets.UTF_8));
        });
        route("POST", v3 + "/clips/([^/]+)/vote/", true, c -> {
            ClipRec clip = clip(c.m.group(1));
            // Only the sign counts: a vote of 5 is stored as 1 and 0 withdraws the vote; only
            // up-votes notify the owner.
            int vote = Integer.signum(c.json().optInt("vote"));
            if (vote == 0) {
                clip.votes.remove(c.user.id);
            } else {
                clip.votes.put(c.user.id, vote);
            }
            if (vote > 0) {
                notify(clip.owner, c.user.id, 1, clip.id, "");
            }
            return Reply.empty();
        });
        route("GET", v3 + "/clips/([^/]+)/reclips/", true, c -> {
            ClipRec clip = clip(c.m.group(1));
            return page(c, filter(users.values(), u -> clip.reclips.contains(u.id)), u -> profileJson(u, c.user));
        });
        route("POST", v3 + "/clips/([^/]+)/reclips/", true, c -> {
            ClipRec clip = clip(c.m.group(1));
            if (!clip.reclips.add(c.user.id)) {
                throw new ApiError(400, 1, obj("__all__", new JSONArray().put("Reclip with this Profile and Clip already exists.")));
            }
            notify(clip.owner, c.user.id, 4, clip.id, "");
            return Reply.json(201, clipJson(clip, c.user));
        });
        route("DELETE", v3 + "/clips/([^/]+)/reclips/", true, c -> {
            if (!clip(c.m.group(1)).reclips.remove(c.user.id)) {
                throw new ApiError(404, 1, "Reclip not found for current profile");
            }
            return Reply.empty();
        });
        route("GET", v3 + "/clips/([^/]+)/comments/", true, c -> {
            // Newest first: the first page holds the newest comments, next leads to older ones.
            List<JSONObject> newest = new ArrayList<>(clip(c.m.group(1)).comments);
            Collections.reverse(newest);
            return page(c, newest, cm -> commentJson(cm, c.user));
        });
        route("POST", v3 + "/clips/([^/]+)/comments/", true, this::comment);
        // Feeds
        route("GET", v3 + "/feeds/new/", true, c -> feed(c, Long.MIN_VALUE));
        route("GET", v3 + "/feeds/new/clips/", true, c -> feed(c, Long.parseLong(c.param("since"))));
        route("GET", v3 + "/feeds/popular/", true, c -> page(c, popular(), clip -> clipJson(clip, c.user)));
        route("GET", v3 + "/intro/clips/", false, c -> page(c, popular(), clip -> clipJson(clip, c.user)));
        // Activity and devices
        route("GET", v3 + "/activity/", true, c -> {
            List<Note> mine = filter(notes, n -> n.to == c.user.id);
            mine.sort(Comparator.comparingLong((Note n) -> -n.created));
            return page(c, mine, n -> noteJson(n, c.user));
        });
        route("PATCH", v3 + "/activity/update/", true, c -> {
            JSONArray list = c.jsonArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                for (Note n : notes) {
                    if (n.id == o.optInt("id") && n.to == c.user.id) {
                        n.read = o.optBoolean("read");
                    }
                }
            }
            return Reply.empty();
        });
        route("POST", v3 + "/devices/android/", true, c -> {
            JSONObject o = c.json();
            String deviceId = o.optString("device_id"), regId = o.optString("registration_id");
            if (deviceId.isEmpty() || regId.isEmpty()) {
                throw new ApiError(400, 0, "device_id and registration_id are required");
            }
            devices.put(deviceId, new String[] {regId, Integer.toString(c.user.id)});
            return Reply.json(201, obj("device_id", deviceId).put("registration_id", regId).put("user", c.user.id));
        });
        route("DELETE", v3 + "/devices/android/([^/]+)/", true, c -> {
            String[] d = devices.get(c.m.group(1));
            if (d == null || !d[1].equals(Integer.toString(c.user.id))) {
                throw new ApiError(404, 1, "No such device");
            }
            devices.remove(c.m.group(1));
            return Reply.empty();
        });
        // Catalog: schedules, tags, search
        route("GET", v3 + "/schedules/", false, this::liveSchedules);
        route("GET", v3 + "/schedules/(\\d+)/", false, c -> Reply.json(200, scheduleJson(schedule(c.m.group(1), 0), c.user)));
        route("GET", v3 + "/schedules/(\\d+)/previous/", false, c -> Reply.json(200, scheduleJson(schedule(c.m.group(1), -1), c.user)));
        route("GET", v3 + "/objects/([^/]+)/", true, this::objects);
        route("GET", v3 + "/tags/Genres/", true, c -> page(c, filter(tags.values(), t -> t.type.equals("tag")), t -> tagJson(t, c.user)));
        route("GET", v3 + "/autocomplete/", false, this::autocomplete);
        route("GET", v3 + "/search/", true, this::search);
        route("GET", "/api/v4/discover/", true, this::discover);
        route("GET", "/accounts/password/reset/", false, c -> Reply.bytes("text/html; charset=utf-8",
                ("<html><body><p>The stand-in server at " + BASE + " sends no e-mail, so it cannot reset a password."
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        // Media: placeholders for every image and stream URL handed out above
        route("GET", "/media/avatars/(\\d+)/(\\w+)\\.png", false, c -> {
            User u = user(c.m.group(1));
            return u.avatar != null ? Reply.bytes(u.avatarType, u.avatar) : placeholderPng(c.path, c);
        });
        route("GET", "/media/clips/([^/]+)/(sd|hd)\\.wav", false, c -> {
            ClipRec clip = clip(c.m.group(1));
            clip.plays++;
            return silence(clip.end - clip.start);
        });
        route("GET", "/media/schedules/(\\d+)\\.wav", false, c -> {
            // The player asks for start=..&end=.. (ms); without them, the recorded part so far.
            long[] s = slot(Integer.parseInt(c.m.group(1)));
            return silence(c.param("end") != null ? Long.parseLong(c.param("end")) - Long.parseLong(c.param("start"))
                    : Math.min(System.currentTimeMillis(), s[1]) - s[0]);
        });
        route("GET", "/(media|thumbnail)/.*", false, c -> placeholderPng(c.path, c));
    }

    // ---------------------------------------------------------------- accounts

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{1,30}");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private void checkUsername(String username, User self) {
        if (!USERNAME.matcher(username).matches()) {
            throw new ApiError(400, 0, "Usernames are 1 to 30 letters, digits or underscores");
        }
        for (User u : users.values()) {
            if (u != self && u.username.equalsIgnoreCase(username)) {
                throw new ApiError(400, 4, "A user with that username already exists.");
            }
        }
    }

    private void checkEmail(String email, User self) {
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(400, 0, "Enter a valid email address.");
        }
        for (User u : users.values()) {
            if (u != self && email.equalsIgnoreCase(u.email)) {
                throw new ApiError(400, 5, "A user with that email already exists.");
            }
        }
    }

    private User newUser(String name, String username, String email) {
        User u = new User();
        u.id = nextUserId++;
        u.name = name == null || name.isEmpty() ? username : name;
        u.username = username;
        u.email = email == null ? "" : email;
        users.put(u.id, u);
        return u;
    }

    private Reply register(Call c) throws JSONException {
        JSONObject o = c.json();
        String username = o.optString("username"), email = o.optString("email"), password = o.optString("password");
        checkUsername(username, null);
        checkEmail(email, null);
        if (password.length() < 6) {
            throw new ApiError(400, 0, "Passwords must be at least 6 chars");
        }
        User u = newUser(o.optString("name"), username, email);
        u.password = password;
        return Reply.json(201, profileJson(u, u));
    }

    private JSONObject credential(User u) throws JSONException {
        String access = token(), refresh = token();
        accessTokens.put(access, u.id);
        accessExpiry.put(access, System.currentTimeMillis() + TOKEN_LIFE_SECONDS * 1000);
        refreshTokens.put(refresh, u.id);
        return obj("access_token", access).put("expires_in", TOKEN_LIFE_SECONDS).put("refresh_token", refresh);
    }

    private Reply accessToken(Call c) throws JSONException {
        if (!CLIENT_ID.equals(c.param("client_id")) || !CLIENT_SECRET.equals(c.param("client_secret"))) {
            throw new ApiError(401, 1, "Unknown client");
        }
        String grant = String.valueOf(c.param("grant_type"));
        if (grant.equals("password")) {
            String name = String.valueOf(c.param("username"));
            for (User u : users.values()) {
                if ((u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name))
                        && u.password != null && u.password.equals(c.param("password"))) {
                    return Reply.json(200, credential(u));
                }
            }
            // OAuth2's error key beside the API's code: the account authenticator reads "error".
            return Reply.json(400, obj("error", "invalid_grant").put("code", 1)
                    .put("detail", obj("detail", "Invalid username or password")));
        } else if (grant.equals("refresh_token")) {
            // The refresh token is removed before it is checked, so each one works once; success
            // hands out a new access and refresh pair.
            Integer id = refreshTokens.remove(String.valueOf(c.param("refresh_token")));
            if (id == null || !users.containsKey(id)) {
                throw new ApiError(400, 3, "Invalid refresh token");
            }
            return Reply.json(200, credential(users.get(id)));
        }
        throw new ApiError(400, 0, "Unsupported grant_type");
    }

    /** register/connect (create false) and register/social (create true); providers 1 Facebook, 2 Twitter. */
    private Reply socialSession(JSONObject o, boolean create) throws JSONException {
        if (!CLIENT_ID.equals(o.optString("client_id"))) {
            throw new ApiError(401, 1, "Unknown client");
        }
        String socialId = external.socialIdentity(o.optInt("provider"), o.optString("access_token"),
                o.optString("access_token_secret"));
        if (socialId == null) {
            throw new ApiError(400, 2, "Social credentials were rejected");
        }
        User found = null;
        for (User u : users.values()) {
            if (socialId.equals(u.socialId)) {
                found = u;
            }
        }
        if (found == null && create) {
            String username = o.optString("username"), email = o.optString("email");
            checkUsername(username, null);
            if (!email.isEmpty()) {
                checkEmail(email, null);
            }
            found = newUser(o.optString("name"), username, email);
            found.socialId = socialId;
            found.avatarUrl = o.optString("avatar", null);
        }
        if (found == null) {
            return Reply.json(200, new JSONObject().put("profile", JSONObject.NULL).put("credential", JSONObject.NULL));
        }
        return Reply.json(create ? 201 : 200, obj("profile", profileJson(found, found)).put("credential", credential(found)));
    }

    private Reply changePassword(Call c) throws JSONException {
        JSONObject o = c.json();
        String oldPw = o.optString("old_password"), newPw = o.optString("new_password");
        if (c.user.password == null) {
            throw new ApiError(400, 1, "Account does not use password to authenticate");
        }
        JSONObject fields = new JSONObject();
        if (oldPw.length() < 6) {
            fields.put("old_password", new JSONArray().put("Passwords must be at least 6 chars"));
        } else if (!oldPw.equals(c.user.password)) {
            fields.put("old_password", new JSONArray().put("Wrong password"));
        }
        if (newPw.length() < 6) {
            fields.put("new_password", new JSONArray().put("Passwords must be at least 6 chars"));
        }
        if (fields.length() > 0) {
            throw new ApiError(400, 0, fields.toString());
        }
        if (newPw.equals(oldPw)) {
            throw new ApiError(400, 0, "New password should not equal old one");
        }
        c.user.password = newPw;
        return Reply.empty();
    }

    private Reply updateProfile(Call c) throws JSONException {
        JSONObject o = c.json();
        if (o.has("username")) {
            checkUsername(o.getString("username"), c.user);
            c.user.username = o.getString("username");
        }
        if (o.has("name")) {
            c.user.name = o.getString("name");
        }
        if (o.has("favorite_networks")) {
            c.user.favoriteNetworks = o.getJSONArray("favorite_networks");
        }
        if (o.has("welcome_flow_completed")) {
            c.user.welcomeDone = o.getBoolean("welcome_flow_completed");
        }
        return Reply.json(200, profileJson(c.user, c.user));
    }

    private Reply uploadAvatar(Call c) throws JSONException {
        User u = user(c.m.group(1));
        if (u != c.user) {
            throw new ApiError(403, 1, "Only the owner may change a profile");
        }
        String type = String.valueOf(c.header("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b < 0) {
            throw new ApiError(400, 0, "A multipart body with an avatar part is required");
        }
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + 9).replace("\"", "");
        for (String part : body.split(Pattern.quote(delimiter))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0 || !part.substring(0, headEnd).contains("name=\"avatar\"")) {
                continue;
            }
            Matcher ct = Pattern.compile("(?i)Content-Type: *([^\r\n]+)").matcher(part.substring(0, headEnd));
            String data = part.substring(headEnd + 4);
            data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
            u.avatar = data.getBytes(StandardCharsets.ISO_8859_1);
            u.avatarType = ct.find() ? ct.group(1).trim() : "application/octet-stream";
            u.avatarUrl = null;
            u.avatarVersion++;
            return Reply.json(200, profileJson(u, c.user));
        }
        throw new ApiError(400, 0, "A multipart body with an avatar part is required");
    }

    // ---------------------------------------------------------------- follows

    /** The body is ["<id>"]: a profile's follow_id (its username) or a tag's follow_id (type:slug). */
    private Reply follow(Call c, boolean on) {
        JSONArray ids = c.jsonArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            Tag tag = tagByFollowId(id);
            if (tag != null) {
                if (on) {
                    c.user.followingTags.add(tag.followId());
                } else {
                    c.user.followingTags.remove(tag.followId());
                }
                continue;
            }
            User u = userByName(id);
            if (u == c.user) {
                throw new ApiError(400, 0, "You cannot follow yourself");
            }
            // add returns false for an existing follow, so a repeated follow sends no second
            // notification.
            if (on && c.user.followingUsers.add(u.id)) {
                notify(u.id, c.user.id, 3, null, "");
            } else if (!on) {
                c.user.followingUsers.remove(u.id);
            }
        }
        return Reply.empty();
    }

    private Reply following(Call c) throws JSONException {
        User u = user(c.m.group(1));
        List<String> types = List.of(String.valueOf(c.param("types")).split(","));
        if (types.contains("user")) {
            return page(c, filter(users.values(), f -> u.followingUsers.contains(f.id)), f -> profileJson(f, c.user));
        }
        return page(c, filter(tags.values(), t -> u.followingTags.contains(t.followId()) && types.contains(t.type)),
                t -> tagJson(t, c.user));
    }

    private Reply findFriends(Call c) throws JSONException {
        JSONArray providers = c.jsonArray();
        Set<User> found = new LinkedHashSet<>();
        int facebookCode = 0, twitterCode = 0;
        for (int i = 0; i < providers.length(); i++) {
            JSONObject p = providers.getJSONObject(i);
            String provider = p.optString("provider");
            if (provider.equals("email")) {
                JSONArray emails = p.optJSONArray("emails");
                for (int j = 0; emails != null && j < emails.length(); j++) {
                    for (User u : users.values()) {
                        if (u != c.user && u.email.equalsIgnoreCase(emails.getString(j))) {
                            found.add(u);
                        }
                    }
                }
            } else {
                boolean twitter = provider.equals("twitter");
                String id = external.socialIdentity(twitter ? 2 : 1, p.optString("access_token"), p.optString("access_secret"));
                if (id == null) {
                    if (twitter) {
                        twitterCode = 2;
                    } else {
                        facebookCode = 2;
                    }
                    continue;
                }
                // Friends on a service: the other accounts that signed up through it.
                String prefix = twitter ? "twitter:" : "facebook:";
                for (User u : users.values()) {
                    if (u != c.user && u.socialId != null && u.socialId.startsWith(prefix)) {
                        found.add(u);
                    }
                }
            }
        }
        JSONArray results = new JSONArray();
        for (User u : found) {
            results.put(profileJson(u, c.user));
        }
        return Reply.json(200, obj("results", results).put("facebook_code", facebookCode).put("twitter_code", twitterCode));
    }

    // ---------------------------------------------------------------- clips

    private Reply createClip(Call c) throws JSONException {
        JSONObject o = c.json();
        long[] slot = slot(o.optInt("schedule"));
        long now = System.currentTimeMillis();
        long start = o.optLong("start_time"), end = o.optLong("end_time");
        long segStart = o.optLong("segment_start_time"), segEnd = o.optLong("segment_end_time");
        // The live edge is the clock until the slot ends: for a slot of 10:00 to 11:00 asked at
        // 10:20, a segment of 10:05 to 10:25 is refused, and the clip must then lie within its
        // segment.
        long liveEdge = Math.min(now, slot[1]);
        if (segStart < slot[0] || segEnd > liveEdge || segStart >= segEnd) {
            throw new ApiError(400, 0, "The segment must lie within the recorded part of the schedule");
        }
        if (start < segStart || end > segEnd || start >= end) {
            throw new ApiError(400, 0, "The clip must lie within its segment");
        }
        ClipRec clip = new ClipRec();
        clip.id = Integer.toString(nextClipId++);
        clip.caption = o.isNull("caption") ? "" : o.getString("caption");
        clip.owner = c.user.id;
        clip.schedule = o.getInt("schedule");
        clip.created = now;
        clip.start = start;
        clip.end = end;
        clip.thumb = o.optLong("thumbnail_time", start);
        clips.put(clip.id, clip);
        mentions(clip.caption, c.user, clip.id, c.user.id);
        return Reply.json(201, clipJson(clip, c.user));
    }

    private Reply comment(Call c) throws JSONException {
        ClipRec clip = clip(c.m.group(1));
        String text = c.json().optString("text").trim();
        if (text.isEmpty()) {
            throw new ApiError(400, 0, "A comment needs text");
        }
        long now = System.currentTimeMillis();
        JSONObject cm = obj("id", nextCommentId++).put("clip", clip.id).put("text", text)
                .put("time_created", now).put("time_updated", now).put("author", c.user.id);
        clip.comments.add(cm);
        notify(clip.owner, c.user.id, 2, clip.id, text);
        mentions(text, c.user, clip.id, clip.owner);
        return Reply.json(201, commentJson(cm, c.user));
    }

    private void mentions(String text, User from, String clipId, int notified) {
        Matcher m = Pattern.compile("@(\\w+)").matcher(text);
        while (m.find()) {
            for (User u : users.values()) {
                // The notified id is skipped because the caller has already told that account (the
                // clip owner for a comment), or it is the author.
                if (u.username.equalsIgnoreCase(m.group(1)) && u.id != notified) {
                    notify(u.id, from.id, 5, clipId, text);
                }
            }
        }
    }

    private void notify(int to, int from, int type, String clipId, String message) {
        // Acting on one's own clip or profile never notifies.
        if (to == from) {
            return;
        }
        Note n = new Note();
        n.id = nextNoteId++;
        n.to = to;
        n.from = from;
        n.type = type;
        n.clip = clipId;
        n.message = message;
        n.created = System.currentTimeMillis();
        notes.add(n);
    }

    /** clips/?tag=<follow_id> | hashtag=<word> | program=<id> | query=<text>; all given filters apply. */
    private Reply searchClips(Call c) throws JSONException {
        String tag = c.param("tag"), hashtag = c.param("hashtag"), program = c.param("program"), query = c.param("query");
        return clipPage(c, clip -> {
            JSONObject prog = program(clip.schedule);
            return (tag == null || tagIds(clip.schedule).contains(tagByFollowIdOrFail(tag).id))
                    && (hashtag == null || hashtags(clip.caption).contains(hashtag.toLowerCase()))
                    && (program == null || program.equals(Integer.toString(prog.getInt("id"))))
                    && (query == null || contains(clip.caption, query) || contains(prog.getString("title"), query)
                        || contains(users.get(clip.owner).username, query));
        });
    }

    private Reply clipPage(Call c, Test<ClipRec> which) throws JSONException {
        List<ClipRec> list = filter(clips.values(), which);
        list.sort(Comparator.comparingLong((ClipRec r) -> -r.created));
        return page(c, list, clip -> clipJson(clip, c.user));
    }

    private List<ClipRec> popular() {
        List<ClipRec> list = new ArrayList<>(clips.values());
        // Highest summed vote first, ties broken by more plays, then by newer creation.
        list.sort(Comparator.comparingInt((ClipRec r) -> -score(r)).thenComparingInt(r -> -r.plays)
                .thenComparingLong(r -> -r.created));
        return list;
    }

    /**
     * The "new" feed, newest first: own clips, clips of followed profiles or reclipped by them, and
     * clips on followed tags' schedules. Items are {"clip": ...} with a timestamp; items=clips gives
     * plain clips.
     */
    private Reply feed(Call c, long since) throws JSONException {
        User me = c.user;
        List<ClipRec> list = filter(clips.values(), clip -> clip.created > since && (clip.owner == me.id
                || me.followingUsers.contains(clip.owner)
                || clip.reclips.stream().anyMatch(me.followingUsers::contains)
                || tagIds(clip.schedule).stream().anyMatch(id -> me.followingTags.contains(tags.get(id).followId()))));
        list.sort(Comparator.comparingLong((ClipRec r) -> -r.created));
        // Later pages are fetched as plain clip pages (ClipsUrlRequest), so the page links ask for that form.
        if ("clips".equals(c.param("items"))) {
            return page(c, list, clip -> clipJson(clip, me));
        }
        c.query.put("items", "clips");
        return Reply.json(200, pageJson(c, list, clip -> obj("clip", clipJson(clip, me))).put("timestamp", System.currentTimeMillis()));
    }

    private Set<String> hashtags(String text) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = Pattern.compile("#(\\w+)").matcher(text);
        while (m.find()) {
            out.add(m.group(1).toLowerCase());
        }
        return out;
    }

    private Reply autocomplete(Call c) throws JSONException {
        String prefix = String.valueOf(c.param("hashtag")).replaceFirst("^#", "").toLowerCase();
        Set<String> found = new LinkedHashSet<>();
        for (ClipRec clip : clips.values()) {
            for (String h : hashtags(clip.caption)) {
                if (h.startsWith(prefix)) {
                    found.add(h);
                }
            }
        }
        return page(c, new ArrayList<>(found), h -> obj("token", h));
    }

    // ---------------------------------------------------------------- schedules and tags

    /** A schedule id is slot * 10 + station index; the slot is the station's slot number since the epoch. */
    private long[] slot(int scheduleId) {
        // Worked through: with 30-minute slots, id 123451 is slot 12345 of the station at index 1,
        // covering 12345 × 1,800,000 ms to 12346 × 1,800,000 ms after the epoch; a slot that
        // starts after now is refused.
        int index = scheduleId % 10;
        if (scheduleId <= 0 || index >= stations.size()) {
            throw new ApiError(404, 1, "No such schedule");
        }
        long length = stations.get(index).slotMinutes * 60_000L, n = scheduleId / 10;
        if (n * length > System.currentTimeMillis()) {
            throw new ApiError(404, 1, "That schedule has not started");
        }
        return new long[] {n * length, (n + 1) * length};
    }

    private int liveScheduleId(Station s) {
        // The slot holding the current time: a station at index 2 with 60-minute slots, 1000.5
        // hours after the epoch, is live on id 10002.
        return (int) (System.currentTimeMillis() / (s.slotMinutes * 60_000L)) * 10 + s.index;
    }

    private int schedule(String id, int offset) {
        int sid = Integer.parseInt(id) + offset * 10;
        slot(sid);
        return sid;
    }

    private JSONObject program(int scheduleId) {
        Station s = stations.get(scheduleId % 10);
        // Programmes rotate by slot: slot 1000 on a station with 3 programmes plays the one at
        // index 1.
        return s.programs.get((scheduleId / 10) % s.programs.size());
    }

    /** Ids of the tags a schedule carries: network, show, teams and their leagues. */
    private Set<Integer> tagIds(int scheduleId) throws JSONException {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(stations.get(scheduleId % 10).network);
        JSONObject p = program(scheduleId);
        ids.add(p.getInt("show"));
        JSONArray t = p.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++) {
            ids.add(t.getInt(i));
            if (tags.get(t.getInt(i)).league != 0) {
                ids.add(tags.get(t.getInt(i)).league);
            }
        }
        return ids;
    }

    private JSONObject scheduleJson(int id, User viewer) throws JSONException {
        long[] slot = slot(id);
        Station s = stations.get(id % 10);
        JSONObject p = program(id);
        JSONArray programTags = new JSONArray();
        JSONArray t = p.optJSONArray("tags");
        for (int i = 0; t != null && i < t.length(); i++) {
            programTags.put(tagJson(tags.get(t.getInt(i)), viewer));
        }
        JSONObject station = obj("id", s.id).put("name", s.name).put("logo", BASE + "/media/logos/station-" + s.id + ".png")
                .put("callsign", s.callsign).put("network", tagJson(tags.get(s.network), viewer)).put("timezone", s.timezone);
        // The episode also follows the slot: slot 1000 with 3 programmes is rotation 333, so
        // episode 34, and episodes wrap after 100.
        JSONObject program = obj("id", p.getInt("id")).put("title", p.getString("title"))
                .put("subtitle", p.getString("subtitle")).put("description", p.getString("description"))
                .put("season", p.optInt("season")).put("episode", (id / 10) / s.programs.size() % 100 + 1)
                .put("show", tagJson(tags.get(p.getInt("show")), viewer)).put("tags", programTags);
        // Until the slot is over the segment ends at the clock, so a running schedule's recorded
        // part grows with each request.
        JSONObject segment = obj("start_time", slot[0]).put("end_time", Math.min(System.currentTimeMillis(), slot[1]))
                .put("max_end_time", slot[1]);
        return obj("id", id).put("video", BASE + "/media/schedules/" + id + ".wav")
                .put("thumbnail", BASE + "/media/schedules/" + id + "/thumbnail.png")
                .put("start_time", slot[0]).put("end_time", slot[1])
                .put("station", station).put("program", program).put("segment", segment);
    }

    /** Live schedules, one per station; those in the caller's time zone first; query matches names. */
    private Reply liveSchedules(Call c) throws JSONException {
        String zone = String.valueOf(c.param("time_zone")), query = c.param("query");
        List<Station> list = filter(stations, s -> query == null || contains(s.name, query)
                || contains(program(liveScheduleId(s)).getString("title"), query)
                || contains(tags.get(s.network).name, query));
        list.sort(Comparator.comparingInt(s -> s.timezone.equals(zone) ? 0 : 1));
        return page(c, list, s -> scheduleJson(liveScheduleId(s), c.user));
    }

    private JSONObject tagJson(Tag t, User viewer) throws JSONException {
        int numClips = 0, plays = 0, shares = 0;
        for (ClipRec clip : clips.values()) {
            if (tagIds(clip.schedule).contains(t.id)) {
                numClips++;
                plays += clip.plays;
                shares += clip.reclips.size();
            }
        }
        JSONObject json = obj("id", t.id).put("follow_id", t.followId()).put("name", t.name).put("type", t.type)
                .put("following", viewer != null && viewer.followingTags.contains(t.followId()))
                .put("logo_url", BASE + "/media/logos/tag-" + t.id + ".png").put("website_url", t.website)
                .put("description", t.description)
                .put("stats", obj("clips", numClips).put("plays", plays).put("shares", shares));
        if (t.league != 0) {
            json.put("league", tagJson(tags.get(t.league), viewer));
        }
        if (!t.children.isEmpty()) {
            JSONArray children = new JSONArray();
            for (int id : t.children) {
                children.put(tagJson(tags.get(id), viewer));
            }
            json.put("children", children);
        }
        return json;
    }

    private Tag tagByFollowId(String followId) {
        for (Tag t : tags.values()) {
            if (t.followId().equals(followId)) {
                return t;
            }
        }
        return null;
    }

    private Tag tagByFollowIdOrFail(String followId) {
        Tag t = tagByFollowId(followId);
        if (t == null) {
            throw new ApiError(404, 1, "No such tag");
        }
        return t;
    }

    /** objects/{search|shows|leagues|teams|networks}/ with types, query, league_id, orderby. */
    private Reply objects(Call c) throws JSONException {
        String kind = c.m.group(1), query = c.param("query"), league = c.param("league_id");
        final List<String> types;
        switch (kind) {
            case "search": types = List.of(String.valueOf(c.param("types")).split(",")); break;
            case "shows": types = List.of("show"); break;
            case "leagues": types = List.of("league"); break;
            case "teams": types = List.of("team"); break;
            case "networks": types = List.of("network"); break;
            default: throw new ApiError(404, 1, "Not found");
        }
        List<Tag> list = filter(tags.values(), t -> types.contains(t.type) && (query == null || contains(t.name, query))
                && (league == null || league.equals(Integer.toString(t.league))));
        if ("popular".equals(c.param("orderby"))) {
            Map<Integer, Integer> counts = clipsPerTag();
            list.sort(Comparator.comparingInt(t -> -counts.getOrDefault(t.id, 0)));
        }
        return page(c, list, t -> tagJson(t, c.user));
    }

    /** {"results": [{"type","title","count","items"}]}: sections for clip, profile, show, network, team, league, schedule, hashtag. */
    private Reply search(Call c) throws JSONException {
        String q = String.valueOf(c.param("query"));
        JSONArray sections = new JSONArray();
        section(sections, "clip", filter(clips.values(), clip -> contains(clip.caption, q)), clip -> clipJson(clip, c.user));
        section(sections, "profile", filter(users.values(), u -> contains(u.username, q) || contains(u.name, q)),
                u -> profileJson(u, c.user));
        for (String type : List.of("show", "network", "team", "league")) {
            section(sections, type, filter(tags.values(), t -> t.type.equals(type) && contains(t.name, q)), t -> tagJson(t, c.user));
        }
        section(sections, "schedule", filter(stations, s -> contains(program(liveScheduleId(s)).getString("title"), q)
                || contains(s.name, q)), s -> scheduleJson(liveScheduleId(s), c.user));
        Set<String> hashtags = new LinkedHashSet<>();
        for (ClipRec clip : clips.values()) {
            for (String h : hashtags(clip.caption)) {
                if (contains(h, q.replaceFirst("^#", ""))) {
                    hashtags.add("#" + h);
                }
            }
        }
        section(sections, "hashtag", new ArrayList<>(hashtags), h -> h);
        return Reply.json(200, obj("results", sections));
    }

    private <T> void section(JSONArray sections, String type, List<T> items, Json<T> json) throws JSONException {
        if (items.isEmpty()) {
            return;
        }
        JSONArray results = new JSONArray();
        // At most three items are rendered while count keeps the full total; the title is the type
        // capitalised and pluralised, so 2 shows give "Shows" and 1 gives "Show".
        for (T item : items.subList(0, Math.min(3, items.size()))) {
            results.put(json.apply(item));
        }
        String title = Character.toUpperCase(type.charAt(0)) + type.substring(1) + (items.size() == 1 ? "" : "s");
        sections.put(obj("type", type).put("title", title).put("count", items.size()).put("items", results));
    }

    /** Tag id -> number of clips on schedules carrying that tag. */
    private Map<Integer, Integer> clipsPerTag() throws JSONException {
        Map<Integer, Integer> counts = new HashMap<>();
        for (ClipRec clip : clips.values()) {
            for (int id : tagIds(clip.schedule)) {
                counts.merge(id, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** Paged: one entry per tag that has clips, most clips first (the app puts its new-clips entry first). */
    private Reply discover(Call c) throws JSONException {
        Map<Integer, Integer> counts = clipsPerTag();
        List<Tag> list = new ArrayList<>(filter(tags.values(), t -> counts.containsKey(t.id)));
        list.sort(Comparator.comparingInt(t -> -counts.get(t.id)));
        return page(c, list, t -> obj("title", t.name).put("query", "/api/v3/clips/?tag=" + t.followId())
                .put("image_url", BASE + "/media/logos/tag-" + t.id + ".png"));
    }

    // ---------------------------------------------------------------- JSON of the state

    private User user(String id) {
        User u = users.get(Integer.parseInt(id));
        if (u == null) {
            throw new ApiError(404, 1, "No such profile");
        }
        return u;
    }

    private User userByName(String name) {
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name)) {
                return u;
            }
        }
        throw new ApiError(404, 1, "No such profile");
    }

    private ClipRec clip(String id) {
        ClipRec clip = clips.get(id);
        if (clip == null) {
            throw new ApiError(404, 1, "No such clip");
        }
        return clip;
    }

    private static int score(ClipRec clip) {
        return clip.votes.values().stream().mapToInt(Integer::intValue).sum();
    }

    private JSONObject profileJson(User u, User viewer) throws JSONException {
        JSONObject avatar = new JSONObject();
        for (String size : List.of("original", "default", "small", "medium", "large", "xlarge")) {
            avatar.put(size, u.avatarUrl != null ? u.avatarUrl : u.avatar != null
                    ? BASE + "/media/avatars/" + u.id + "/" + size + ".png?v=" + u.avatarVersion
                    : BASE + "/media/default_avatar/" + size + ".png");
        }
        int plays = 0, numClips = 0, shares = 0, followers = 0;
        for (ClipRec clip : clips.values()) {
            if (clip.owner == u.id) {
                numClips++;
                plays += clip.plays;
                shares += clip.reclips.size();
            }
        }
        for (User f : users.values()) {
            followers += f.followingUsers.contains(u.id) ? 1 : 0;
        }
        return obj("id", u.id).put("follow_id", u.username).put("username", u.username).put("name", u.name)
                .put("email", viewer == u ? u.email : "").put("avatar", avatar)
                .put("num_followers", followers).put("num_following", u.followingUsers.size())
                .put("num_following_all", u.followingUsers.size() + u.followingTags.size())
                .put("num_plays", plays).put("num_clips", numClips).put("num_shares", shares)
                .put("following", viewer != null && viewer.followingUsers.contains(u.id)).put("verified", false)
                .put("welcome_flow_completed", u.welcomeDone)
                .put("favorite_networks", u.favoriteNetworks == null ? new JSONArray() : u.favoriteNetworks);
    }

    private JSONObject clipJson(ClipRec clip, User viewer) throws JSONException {
        String media = BASE + "/media/clips/" + clip.id;
        return obj("id", clip.id).put("caption", clip.caption)
                .put("video", obj("SD", media + "/sd.wav").put("HD", media + "/hd.wav"))
                .put("thumbnail", media + "/thumbnail.png?time_ms=" + clip.thumb)
                .put("share_url", BASE + "/c/" + clip.id)
                .put("embed_code_url", BASE + "/api/v3/clips/" + clip.id + "/embed/")
                .put("reclipped", viewer != null && clip.reclips.contains(viewer.id))
                .put("num_comments", clip.comments.size()).put("time_created", clip.created)
                .put("profile", profileJson(users.get(clip.owner), viewer)).put("schedule", scheduleJson(clip.schedule, viewer))
                .put("vote", viewer == null ? 0 : clip.votes.getOrDefault(viewer.id, 0)).put("score", score(clip))
                .put("num_plays", clip.plays).put("start_time", clip.start).put("end_time", clip.end);
    }

    private JSONObject commentJson(JSONObject cm, User viewer) throws JSONException {
        JSONObject json = new JSONObject(cm.toString());
        json.remove("author");
        return json.put("profile", profileJson(users.get(cm.getInt("author")), viewer));
    }

    private JSONObject noteJson(Note n, User viewer) throws JSONException {
        JSONObject json = obj("id", n.id).put("activity_type", n.type).put("read", n.read).put("time_created", n.created)
                .put("message", n.message).put("profile", profileJson(users.get(n.from), viewer));
        if (n.clip != null && clips.containsKey(n.clip)) {
            json.put("clip", clipJson(clips.get(n.clip), viewer));
        }
        return json;
    }

    /** The placeholder stream: a progressive WAV file of silence (mu-law, 1000 samples a second) of that length. */
    private static Reply silence(long durationMs) {
        // Silence replaces the recording, one byte per millisecond: a 2500 ms clip gives 2500
        // samples and a 2544-byte file, and anything shorter than 1000 ms, or negative, is padded
        // to 1000 samples.
        int samples = (int) Math.max(durationMs, 1000);
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 7).putShort((short) 1).putInt(1000).putInt(1000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 0xff); // mu-law zero
        }
        return Reply.bytes("audio/wav", wav.array());
    }

    // ---------------------------------------------------------------- paging and small helpers

    /** {"count", "next", "previous", "results"} with page (1-based) and page_size (default 20). */
    private <T> Reply page(Call c, List<T> items, Json<T> json) throws JSONException {
        return Reply.json(200, pageJson(c, items, json));
    }

    private <T> JSONObject pageJson(Call c, List<T> items, Json<T> json) throws JSONException {
        // page_size 20 and page 3 over 45 items give items 40 to 44, a null next and a previous
        // link to page 2; a page past the end gives an empty results list while count stays 45.
        int size = c.param("page_size") == null ? 20 : Math.max(1, Integer.parseInt(c.param("page_size")));
        int page = c.param("page") == null ? 1 : Math.max(1, Integer.parseInt(c.param("page")));
        int from = Math.min(items.size(), (page - 1) * size), to = Math.min(items.size(), from + size);
        JSONArray results = new JSONArray();
        for (T item : items.subList(from, to)) {
            results.put(json.apply(item));
        }
        return obj("count", items.size()).put("results", results)
                .put("next", to < items.size() ? pageUrl(c, page + 1) : JSONObject.NULL)
                .put("previous", page > 1 ? pageUrl(c, page - 1) : JSONObject.NULL);
    }

    private static String pageUrl(Call c, int page) {
        // page goes first and every other query parameter is copied, so filters survive paging;
        // form fields are not carried into the link.
        StringBuilder url = new StringBuilder(BASE).append(c.path).append("?page=").append(page);
        for (Map.Entry<String, String> e : c.query.entrySet()) {
            if (!e.getKey().equals("page")) {
                url.append('&').append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
        }
        return url.toString();
    }

    private static <T> List<T> filter(Iterable<T> items, Test<T> keep) throws JSONException {
        List<T> out = new ArrayList<>();
        for (T item : items) {
            if (keep.test(item)) {
                out.add(item);
            }
        }
        return out;
    }

    private static boolean contains(String text, String query) {
        return query != null && text != null && text.toLowerCase().contains(query.toLowerCase());
    }
}
