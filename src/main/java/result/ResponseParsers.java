/*
 * Turns Volley network responses into model objects. Each public method hands parse a reader,
 * usually a method reference into ApiJson; parse decodes the body as one JSON object, runs the
 * reader and wraps the result with cache headers. Paged endpoints go through page, which reads the
 * results array and the paging fields from the same object. The charset, JSON and URL exceptions
 * that decoding or a reader throws become a ParseError inside the returned Response.
 */
package result;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import app.api.ApiJson;
import model.AuthToken;
import model.Clip;
import model.Comment;
import model.Device;
import model.Discover;
import model.Notification;
import model.Profile;
import model.Schedule;
import model.SearchEntry;
import model.Session;
import model.Tag;
import model.TwitterUser;

/**
 * The request classes' response parsers. Paged replies are
 * {"count", "next", "previous", "results": [...]}; items are read with ApiJson. A reply that
 * does not parse gives a ParseError.
 */
public final class ResponseParsers {

    /**
     * Lets lambdas and method references throw the checked JSONException and
     * MalformedURLException, which java.util.function types cannot, so parse can catch them in one
     * place.
     */
    private interface Reader<J, T> {
        T read(J json) throws JSONException, MalformedURLException;
    }

    private static <T> Response<T> parse(NetworkResponse response, Reader<JSONObject, T> reader) {
        try {
            // Takes the charset from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String charset = HttpHeaderParser.parseCharset(response.headers, "utf-8");
            JSONObject json = new JSONObject(new String(response.data, charset));
            // The cache entry is built from the response headers, so Volley can cache the parsed
            // result under the server's caching rules.
            return Response.success(reader.read(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException | MalformedURLException e) {
            return Response.error(new ParseError(e));
        }
    }

    private static <T> ClipPage<T> page(JSONObject json, Reader<JSONArray, ? extends List<T>> reader)
            throws JSONException, MalformedURLException {
        // The reader sees only the results array, while pageFromJson gets the whole object so it
        // can read the paging fields beside that array.
        return new ClipPage<>(reader.read(json.getJSONArray("results")), ApiJson.pageFromJson(json));
    }

    public static Response<ClipPage<Clip>> parseClipPage(NetworkResponse response) {
        // A lambda adapts page to the JSONObject reader that parse expects.
        return parse(response, json -> page(json, ApiJson::clipsFromJson));
    }

    /** The new-clips feed: items wrap their clip under "clip", and "timestamp" is the cutoff. */
    public static Response<TimestampedFeedResult> parseTimestampedFeed(NetworkResponse response) {
        // A missing results array or timestamp throws JSONException, which parse turns into a
        // ParseError.
        return parse(response, json -> new TimestampedFeedResult(
                ApiJson.clipsFromFeedJson(json.getJSONArray("results")), ApiJson.pageFromJson(json),
                json.getLong("timestamp")));
    }

    public static Response<ClipPage<Profile>> parseProfilePage(NetworkResponse response) {
        return parse(response, json -> page(json, ApiJson::profilesFromJson));
    }

    public static Response<Profile> parseProfile(NetworkResponse response) {
        return parse(response, ApiJson::profileFromJson);
    }

    public static Response<Clip> parseClip(NetworkResponse response) {
        return parse(response, ApiJson::clipFromJson);
    }

    public static Response<Comment> parseComment(NetworkResponse response) {
        return parse(response, ApiJson::commentFromJson);
    }

    public static Response<ClipPage<Comment>> parseCommentsPage(NetworkResponse response) {
        return parse(response, json -> page(json, ApiJson::commentsFromJson));
    }

    public static Response<ClipPage<Notification>> parseActivity(NetworkResponse response) {
        return parse(response, json -> page(json, ApiJson::notificationsFromJson));
    }

    public static Response<ClipPage<Tag>> parseTags(NetworkResponse response) {
        return parse(response, json -> page(json, ApiJson::tagsFromJson));
    }

    public static Response<ClipPage<Schedule>> parseSchedules(NetworkResponse response) {
        return parse(response, json -> page(json, ApiJson::schedulesFromJson));
    }

    public static Response<Schedule> parseSchedule(NetworkResponse response) {
        return parse(response, ApiJson::scheduleFromJson);
    }

    public static Response<ClipPage<String>> parseAutocomplete(NetworkResponse response) {
        return parse(response, json -> page(json, ApiJson::tokenValuesFromJson));
    }

    public static Response<AuthToken> parseAuthToken(NetworkResponse response) {
        return parse(response, ApiJson::credentialFromJson);
    }

    public static Response<Session> parseSocialSession(NetworkResponse response) {
        return parse(response, ApiJson::sessionFromJson);
    }

    public static Response<Device> parseDeviceRegistration(NetworkResponse response) {
        return parse(response, ApiJson::deviceFromJson);
    }

    public static Response<TwitterUser> parseTwitterUser(NetworkResponse response) {
        return parse(response, ApiJson::twitterUserFromJson);
    }

    /** A paged list of {"title", "query" (null for the feed), "image_url" (optional)}. */
    public static Response<List<Discover>> parseDiscover(NetworkResponse response) {
        // The list is presized to the item count, and each item becomes one Discover in reply
        // order.
        return parse(response, json -> {
            JSONArray results = json.getJSONArray("results");
            List<Discover> discovers = new ArrayList<>(results.length());
            for (int i = 0, n = results.length(); i < n; ++i) {
                JSONObject item = results.getJSONObject(i);
                // isNull is true both for a JSON null and for an absent key, so either gives a
                // null query; a missing title fails the whole reply.
                discovers.add(new Discover(item.getString("title"),
                        item.isNull("query") ? null : item.getString("query"),
                        ApiJson.optUrl(item, "image_url")));
            }
            return discovers;
        });
    }

    /**
     * {"results": [{"type", "title", "count", "items": [...]}]}: each section gives a header
     * entry followed by an entry for each of its items, read by the section's type.
     */
    public static Response<List<SearchEntry>> parseSearchResults(NetworkResponse response) {
        // Example: one section {type "clip", title "Clips", count 12, items [a, b]} yields three
        // entries: a header ("clip", "Clips", 12, no item), then ("clip", null, 0, a) and ("clip",
        // null, 0, b). The header's count comes from the reply, not from the number of items.
        return parse(response, json -> {
            JSONArray sections = json.getJSONArray("results");
            List<SearchEntry> entries = new ArrayList<>();
            for (int i = 0, n = sections.length(); i < n; ++i) {
                JSONObject section = sections.getJSONObject(i);
                String type = section.getString("type");
                JSONArray items = section.getJSONArray("items");
                entries.add(new SearchEntry<>(type, section.getString("title"),
                        section.getInt("count"), null));
                for (int j = 0, m = items.length(); j < m; ++j) {
                    // Item entries carry no title and a count of 0, so the header is the only
                    // source of those values.
                    entries.add(new SearchEntry<>(type, null, 0, searchItem(type, items, j)));
                }
            }
            return entries;
        });
    }

    /**
     * Hashtag items are bare strings read by index; every other item is a JSON object, and any
     * type not listed here is read as a tag.
     */
    private static Object searchItem(String type, JSONArray items, int index)
            throws JSONException, MalformedURLException {
        switch (type) {
            case "clip":
                return ApiJson.clipFromJson(items.getJSONObject(index));
            case "profile":
                return ApiJson.profileFromJson(items.getJSONObject(index));
            case "schedule":
                return ApiJson.scheduleFromJson(items.getJSONObject(index));
            case "hashtag":
                return items.getString(index);
            default:
                return ApiJson.tagFromJson(items.getJSONObject(index));
        }
    }

    /** {"results": [profiles], "facebook_code", "twitter_code"}; a missing code is 0. */
    public static Response<ProfileResult> parseProfileResult(NetworkResponse response) {
        // optInt gives 0 for a missing code, the same value as success, so an absent code is never
        // reported as an error.
        return parse(response, json -> new ProfileResult(
                ApiJson.profilesFromJson(json.getJSONArray("results")),
                json.optInt("facebook_code"), json.optInt("twitter_code")));
    }
}
