/*
 * Converts between the app's model objects and org.json trees, in both directions. The FromJson
 * readers use get* calls for required keys, which throw JSONException when a key is missing or has
 * the wrong type, and use isNull or opt* checks for the few optional keys. Nested objects are
 * built by calling the other readers: a Clip pulls in a Profile and a Schedule, and a Schedule
 * pulls in Tags. The ToJson writers cover bookmarks, schedules, tags, locations and tokens, and
 * write absent values as JSONObject.NULL so the matching reader sees them as null. URLs go through
 * urlToJson on the way out and optUrl on the way in.
 */
package app.api;

import android.location.Location;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import model.AuthToken;
import model.Clip;
import model.ClipDetails;
import model.Comment;
import model.Device;
import model.Network;
import model.Notification;
import model.PageInfo;
import model.Profile;
import model.RedditToken;
import model.Schedule;
import model.Segment;
import model.Session;
import model.Tag;
import model.TwitterUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiJson {

    /**
     * Writes the bookmarks in list order, one object per item from scheduleItemToJson, so
     * scheduleItemsFromJson rebuilds the same order. An empty list gives an empty array.
     */
    public static JSONArray scheduleItemsToJson (List<BookmarkStore.Bookmark> scheduleItems)
            throws JSONException {
        JSONArray results = new JSONArray();

        for (BookmarkStore.Bookmark item : scheduleItems) {
            results.put(scheduleItemToJson(item));
        }

        return results;
    }

    /**
     * The return type is Object because a null location becomes JSONObject.NULL. That keeps the
     * "location" key present as an explicit null, which scheduleItemFromJson detects with isNull.
     */
    public static Object locationToJson(Location location)
            throws JSONException {
        if (location == null) {
            return JSONObject.NULL;
        }

        JSONObject json = new JSONObject();
        json.put("lat", location.getLatitude());
        json.put("lon", location.getLongitude());

        return json;
    }

    /**
     * Writes the same five keys that tokenFromJson reads. RedditSession stores the string form of
     * this object and reads it back with a null previous token, so "refresh_token" must round-trip
     * here.
     */
    public static JSONObject tokenToJson (RedditToken token) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("access_token", token.accessToken);
        object.put("token_type", token.tokenType);
        object.put("expires_in", token.expiresIn);
        object.put("scope", token.scope);
        object.put("refresh_token", token.refreshToken);
        return object;
    }

    /**
     * Mirrors scheduleFromJson key for key: station, program and segment become nested objects.
     * The station, details and segment fields are dereferenced directly, so each must be non-null
     * or a NullPointerException follows.
     */
    public static JSONObject scheduleToJson(Schedule schedule) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", schedule.id);
        // Null video or thumbnail URLs are written as JSONObject.NULL, which optUrl later reads
        // back as null.
        json.put("video", urlToJson(schedule.video));
        json.put("thumbnail", urlToJson(schedule.thumbnail));
        json.put("start_time", schedule.startTime);
        json.put("end_time", schedule.endTime);

        JSONObject station = new JSONObject();
        station.put("id", schedule.station.id);
        station.put("name", schedule.station.name);
        station.put("logo", urlToJson(schedule.station.logo));
        station.put("callsign", schedule.station.callsign);
        // The station's network is a Tag, so it uses the same tag layout that tagFromJson parses
        // on the way back.
        station.put("network", networkToJson(schedule.station.network));
        station.put("timezone", schedule.station.timezone);
        json.put("station", station);

        // Written under the key "program" because scheduleFromJson reads the program details from
        // that key.
        JSONObject clipDetails = new JSONObject();
        clipDetails.put("id", schedule.details.id);
        clipDetails.put("title", schedule.details.title);
        clipDetails.put("subtitle", schedule.details.subtitle);
        clipDetails.put("description", schedule.details.description);
        clipDetails.put("show", networkToJson(schedule.details.show));
        // A null tag list is written as JSONObject.NULL. scheduleFromJson then keeps it null, and
        // it also turns an empty list into null.
        clipDetails.put("tags", networksToJson(schedule.details.tags));
        clipDetails.put("season", schedule.details.season);
        clipDetails.put("episode", schedule.details.episode);
        json.put("program", clipDetails);

        // The three segment times are copied unchanged as longs and read back with getLong.
        JSONObject segment = new JSONObject();
        segment.put("start_time", schedule.segment.startTime);
        segment.put("end_time", schedule.segment.endTime);
        segment.put("max_end_time", schedule.segment.maxEndTime);
        json.put("segment", segment);

        return json;
    }

    /**
     * Produces the layout tagFromJson expects: sub-tags under "tags", URLs under "logo_url" and
     * "website_url", and counts nested under "stats". Returns JSONObject.NULL for a null tag so a
     * missing show or network keeps its key as an explicit null.
     */
    public static Object networkToJson(Tag network)
            throws JSONException {
        if (network == null) {
            return JSONObject.NULL;
        }

        JSONObject json = new JSONObject();
        json.put("id", network.id);
        json.put("follow_id", network.followId);
        json.put("name", network.name);
        json.put("type", network.type);
        json.put("following", network.following);
        // Any league that tagFromJson placed at index 0 of the sub-tags is written back inside
        // "tags", not under "league". Rereading therefore keeps it in place without adding it a
        // second time.
        json.put("tags", networksToJson(network.tags));
        json.put("logo_url", urlToJson(network.logoUrl));
        json.put("website_url", urlToJson(network.websiteUrl));
        json.put("description", network.description);

        // Always written, even when all three counts are zero. tagFromJson reads "stats" whenever
        // it is non-null, so all three keys must be present.
        JSONObject stats = new JSONObject();
        stats.put("clips", network.numClips);
        stats.put("plays", network.numPlays);
        stats.put("shares", network.numShares);
        json.put("stats", stats);

        return json;
    }

    /**
     * Recurses through networkToJson for each element, so nested sub-tags are written to any
     * depth. A null list gives JSONObject.NULL rather than an empty array.
     */
    public static Object networksToJson(List<Tag> networks)
            throws JSONException {
        if (networks == null) {
            return JSONObject.NULL;
        }

        JSONArray results = new JSONArray();

        for (Tag network : networks) {
            results.put(networkToJson(network));
        }

        return results;
    }

    /**
     * Stores the URL as its string form, which optUrl parses again when reading.
     */
    public static Object urlToJson(URL url) {
        return (url == null) ? JSONObject.NULL : url.toString();
    }


    /**
     * Every key is required except "clip" and "clip_upvotes". The profile is parsed before the
     * clip, so a bad profile fails the whole notification.
     */
    public static Notification notificationFromJson(JSONObject json) throws MalformedURLException, JSONException {
        int id = json.getInt("id");
        int activityType = json.getInt("activity_type");
        boolean read = json.getBoolean("read");
        long timeCreated = json.getLong("time_created");
        String message = json.getString("message");
        Profile profile = profileFromJson(json.getJSONObject("profile"));
        // A null or missing "clip" gives a notification with no clip instead of an exception.
        Clip clip = json.isNull("clip") ? null : clipFromJson(json.getJSONObject("clip"));
        // Upvotes default to 0 when the key is missing or null, for example for notifications that
        // have no clip.
        int clipUpvotes = json.isNull("clip_upvotes") ? 0 : json.getInt("clip_upvotes");

        return new Notification(id, activityType, read, timeCreated, message, profile, clip, clipUpvotes);
    }

    /**
     * The list is presized to the array length. The first element that fails to parse aborts the
     * call, so no partial list is returned.
     */
    public static ArrayList<Notification> notificationsFromJson(JSONArray json) throws MalformedURLException, JSONException {
        ArrayList<Notification> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(notificationFromJson(json.getJSONObject(i)));
        }

        return result;
    }

    /**
     * Unlike tokenFromJson, this reader requires a refresh token every time and reads the expiry
     * as a long.
     */
    public static AuthToken credentialFromJson(JSONObject json) throws JSONException {
        String accessToken = json.getString("access_token");
        long accessTokenExpires = json.getLong("expires_in");
        String refreshToken = json.getString("refresh_token");
        return new AuthToken(accessToken, accessTokenExpires, refreshToken);
    }

    /**
     * Only location is optional. The key "timezone" fills the constructor argument that
     * scheduleItemToJson writes back from the timeZone field.
     */
    public static BookmarkStore.Bookmark scheduleItemFromJson(JSONObject json)
            throws MalformedURLException, JSONException {
        Schedule schedule = scheduleFromJson(json.getJSONObject("schedule"));
        long timestamp = json.getLong("time");
        String timezone = json.getString("timezone");
        // isNull is true both for an explicit JSON null, as written by locationToJson, and for a
        // missing key.
        Location location = json.isNull("location") ? null : locationFromJson(json.getJSONObject("location"));

        return new BookmarkStore.Bookmark(schedule, timezone, location, timestamp);
    }

    /**
     * Reverses scheduleItemsToJson, keeping the array order.
     */
    public static ArrayList<BookmarkStore.Bookmark> scheduleItemsFromJson(JSONArray json)
            throws MalformedURLException, JSONException {
        ArrayList<BookmarkStore.Bookmark> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(scheduleItemFromJson(json.getJSONObject(i)));
        }

        return result;
    }


    /**
     * All keys are required except the URLs read through optUrl, which become null when missing,
     * null or empty. The SD and HD video URLs come from the nested "video" object, which must
     * itself be present.
     */
    public static Clip clipFromJson(JSONObject json) throws MalformedURLException, JSONException {
        String id = json.getString("id");
        String caption = json.getString("caption");

        JSONObject video = json.getJSONObject("video");
        URL videoQualitySdUrl = optUrl(video, "SD");
        URL videoQualityHdUrl = optUrl(video, "HD");
        URL thumbnailUrl = optUrl(json, "thumbnail");
        URL shareUrl = optUrl(json, "share_url");

        boolean reclipped = json.getBoolean("reclipped");
        int numComments = json.getInt("num_comments");
        long timeCreated = json.getLong("time_created");

        // The owner profile and the schedule are parsed by their own readers, so any of their
        // required keys that is missing also fails the clip.
        Profile owner = profileFromJson(json.getJSONObject("profile"));
        Schedule schedule = scheduleFromJson(json.getJSONObject("schedule"));
        URL embedCodeUrl = optUrl(json, "embed_code_url");

        int voteStatus = json.getInt("vote");
        int score = json.getInt("score");
        int numPlays = json.getInt("num_plays");

        long startTime = json.getLong("start_time");
        long endTime = json.getLong("end_time");

        return new Clip(id, caption, videoQualitySdUrl, videoQualityHdUrl, thumbnailUrl,
                shareUrl, reclipped, numComments, timeCreated, owner, schedule, embedCodeUrl,
                voteStatus, score, numPlays, startTime, endTime);
    }

    /**
     * Reads a plain array of clip objects. Feed responses, which wrap each clip, go through
     * clipsFromFeedJson instead.
     */
    public static ArrayList<Clip> clipsFromJson(JSONArray json) throws MalformedURLException, JSONException {
        ArrayList<Clip> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(clipFromJson(json.getJSONObject(i)));
        }

        return result;
    }

    /**
     * "clip" holds the clip's id as a string, not a nested clip object.
     */
    public static Comment commentFromJson(JSONObject json) throws MalformedURLException, JSONException {
        int id = json.getInt("id");
        String clip = json.getString("clip");
        String text = json.getString("text");
        long timeCreated = json.getLong("time_created");
        long timeUpdated = json.getLong("time_updated");

        Profile profile = profileFromJson(json.getJSONObject("profile"));

        return new Comment(id, clip, text, timeCreated, timeUpdated, profile);
    }

    /**
     * Same one-to-one, fail-fast loop as the other list readers.
     */
    public static ArrayList<Comment> commentsFromJson(JSONArray json) throws MalformedURLException, JSONException {
        ArrayList<Comment> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(commentFromJson(json.getJSONObject(i)));
        }

        return result;
    }

    /**
     * All three keys are required; "user" is read as an int id.
     */
    public static Device deviceFromJson(JSONObject json) throws JSONException {
        String deviceId = json.getString("device_id");
        String registrationId = json.getString("registration_id");
        int userId = json.getInt("user");

        return new Device(deviceId, registrationId, userId);
    }

    public static String tokenValueFromJson(JSONObject json) throws JSONException {
        return json.getString("token");
    }

    /**
     * Each array element is an object whose "token" string is collected, in array order.
     */
    public static ArrayList<String> tokenValuesFromJson(JSONArray json) throws JSONException {
        ArrayList<String> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(tokenValueFromJson(json.getJSONObject(i)));
        }

        return result;
    }


    /**
     * Each feed entry wraps the clip in its own "clip" object. This unwraps it before calling
     * clipFromJson; other fields of the entry are ignored.
     */
    public static ArrayList<Clip> clipsFromFeedJson(JSONArray json) throws MalformedURLException, JSONException {
        ArrayList<Clip> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(clipFromJson(json.getJSONObject(i).getJSONObject("clip")));
        }

        return result;
    }

    /**
     * Only latitude and longitude are restored, under a fixed provider name. Other Location fields
     * such as time or accuracy keep their defaults, since locationToJson never writes them.
     */
    public static Location locationFromJson(JSONObject json) throws JSONException {
        double latitude = json.getDouble("lat");
        double longitude = json.getDouble("lon");

        Location result = new Location("exampleapp");
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        return result;
    }

    /**
     * "previous" and "next" are null on the first and last page. optUrl turns those, and empty
     * strings, into null URLs, so a null means there is no page in that direction.
     */
    public static PageInfo pageFromJson(JSONObject json) throws MalformedURLException, JSONException {
        int count = json.getInt("count");
        URL prevPageUrl = optUrl(json, "previous");
        URL nextPageUrl = optUrl(json, "next");
        return new PageInfo(count, prevPageUrl, nextPageUrl);
    }

    /**
     * Every key is required except "welcome_flow_completed" and "favorite_networks". Avatar URLs
     * come from the nested "avatar" object, which must exist even if each of its entries is null.
     */
    public static Profile profileFromJson(JSONObject json) throws MalformedURLException, JSONException {
        int id = json.getInt("id");
        String followId = json.getString("follow_id");

        String username = json.getString("username");
        String name = json.getString("name");
        String email = json.getString("email");

        // Avatar:

        JSONObject avatarUrls = json.getJSONObject("avatar");
        URL urlAvatarExact = optUrl(avatarUrls, "original");
        URL urlAvatarDefault = optUrl(avatarUrls, "default");
        URL urlAvatarSmall = optUrl(avatarUrls, "small");
        URL urlAvatarMed = optUrl(avatarUrls, "medium");
        URL urlAvatarLarge = optUrl(avatarUrls, "large");
        URL urlAvatarXLarge = optUrl(avatarUrls, "xlarge");

        // Metadata:

        int numFollowers = json.getInt("num_followers");
        int numFollowing = json.getInt("num_following");
        int numPlays = json.getInt("num_plays");
        int numClips = json.getInt("num_clips");
        int numShares = json.getInt("num_shares");
        int numFollowingAll = json.getInt("num_following_all");

        // Account status:

        boolean following = json.getBoolean("following");
        boolean isVerified = json.getBoolean("verified");

        // optBoolean returns false when the key is missing or not a boolean, so older payloads
        // count as not having completed the flow.
        boolean completedWelcomeFlow = json.optBoolean("welcome_flow_completed");

        // Favorite network IDs:

        ArrayList<String> favNetIds = null;

        // A missing or null key leaves the list null, while an empty JSON array gives an empty
        // list. Callers can therefore tell "not sent" apart from "none".
        if (!json.isNull("favorite_networks")) {
            JSONArray favNetJs = json.getJSONArray("favorite_networks");
            int numIds = favNetJs.length();
            favNetIds = new ArrayList<>(numIds);

            for (int i = 0; i < numIds; i++) {
                favNetIds.add(favNetJs.getString(i));
            }
        }

        return new Profile(id, followId, username, name, email,
                urlAvatarExact, urlAvatarDefault, urlAvatarSmall, urlAvatarMed, urlAvatarLarge, urlAvatarXLarge,
                numFollowers, numFollowing, numFollowingAll, numPlays, numClips, numShares,
                following, isVerified, favNetIds, completedWelcomeFlow);
    }

    public static ArrayList<Profile> profilesFromJson(JSONArray json) throws MalformedURLException, JSONException {
        ArrayList<Profile> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(profileFromJson(json.getJSONObject(i)));
        }

        return result;
    }

    /**
     * When prevToken is given, as when a refresh response is parsed, the old refresh token is kept
     * and the response's "refresh_token" is never read, so it may be absent. With a null prevToken
     * the key is required.
     */
    public static RedditToken tokenFromJson (JSONObject json, RedditToken prevToken) throws JSONException {
        String accessToken = json.getString("access_token");
        String tokenType = json.getString("token_type");
        int expiresIn = json.getInt("expires_in");
        String scope = json.getString("scope");
        String refreshToken;
        if (prevToken != null) {
            refreshToken = prevToken.refreshToken;
        } else {
            refreshToken = json.getString("refresh_token");
        }
        return new RedditToken(accessToken, tokenType, expiresIn, scope, refreshToken);
    }

    /**
     * Reads three nested objects, "station", "program" and "segment", all of them required. Inside
     * "program", the show, tags, season and episode are optional.
     */
    public static Schedule scheduleFromJson(JSONObject json) throws MalformedURLException, JSONException {
        int id = json.getInt("id");
        URL video = optUrl(json, "video");
        URL thumbnail = optUrl(json, "thumbnail");
        long startTime = json.getLong("start_time");
        long endTime = json.getLong("end_time");

        JSONObject station = json.getJSONObject("station");
        int stationId = station.getInt("id");
        String stationName = station.getString("name");
        URL stationLogo = optUrl(station, "logo");
        String stationCallsign = station.getString("callsign");
        Tag stationNetwork = tagFromJson(station.getJSONObject("network"));
        // A null timezone would make getString throw, so null is checked first and stored as a
        // Java null.
        String stationTimezone = station.isNull("timezone") ? null : station.getString("timezone");

        Network network = new Network(stationId, stationName, stationLogo, stationCallsign,
                stationNetwork, stationTimezone);

        JSONObject clipDetails = json.getJSONObject("program");
        int programId = clipDetails.getInt("id");
        String programTitle = clipDetails.getString("title");
        String programSubtitle = clipDetails.getString("subtitle");
        String programDescription = clipDetails.getString("description");
        // optInt gives 0 when season or episode is missing or not a number, so 0 means unknown.
        int programSeason = clipDetails.optInt("season", 0);
        int programEpisode = clipDetails.optInt("episode", 0);


        // The show and tags use the same tag reader as the station network.
        Tag programShow = clipDetails.isNull("show")
                ? null : tagFromJson(clipDetails.getJSONObject("show"));
        ArrayList<Tag> programTags = clipDetails.isNull("tags")
                ? null : tagsFromJson(clipDetails.getJSONArray("tags"));

        // An empty tag list is stored as null.
        if (programTags != null && programTags.isEmpty()) {
            programTags = null;
        }

        ClipDetails details = new ClipDetails(
                programId, programTitle, programSubtitle, programDescription,
                programShow, programTags, programSeason, programEpisode);

        JSONObject segmentObj = json.getJSONObject("segment");
        long segmentStartTime = segmentObj.getLong("start_time");
        long segmentEndTime = segmentObj.getLong("end_time");
        long segmentMaxEndTime = segmentObj.getLong("max_end_time");
        Segment segment = new Segment(segmentStartTime, segmentEndTime, segmentMaxEndTime);

        return new Schedule(id, video, thumbnail, startTime, endTime, network, details, segment);
    }

    public static ArrayList<Schedule> schedulesFromJson(JSONArray json) throws MalformedURLException, JSONException {
        ArrayList<Schedule> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(scheduleFromJson(json.getJSONObject(i)));
        }

        return result;
    }

    public static Session sessionFromJson(JSONObject json) throws MalformedURLException, JSONException {
        Profile profile = json.isNull("profile") ? null : profileFromJson(json.getJSONObject("profile"));
        AuthToken credential = json.isNull("credential") ? null : credentialFromJson(json.getJSONObject("credential"));

        return new Session(profile, credential);
    }

    /**
     * Tags nest recursively through "children", "tags" and "league". Counts default to 0 when
     * "stats" is missing or null, while description, logo and website become null when absent.
     */
    public static Tag tagFromJson(JSONObject json) throws MalformedURLException, JSONException {
        int id = json.getInt("id");
        String followId = json.getString("follow_id");
        String name = json.getString("name");
        String type = json.getString("type");
        boolean following = json.getBoolean("following");

        ArrayList<Tag> subTags;

        // "children" wins when both keys are present; "tags" is read only when "children" is null
        // or missing.
        if (!json.isNull("children")) {
            subTags = tagsFromJson(json.getJSONArray("children"));
        } else if (!json.isNull("tags")) {
            subTags = tagsFromJson(json.getJSONArray("tags"));
        } else {
            subTags = null;
        }

        URL logoUrl = optUrl(json, "logo_url");
        URL websiteUrl = optUrl(json, "website_url");

        String desc = json.isNull("description") ? null : json.getString("description");

        // These defaults apply when "stats" is missing or null. When "stats" is present, all three
        // counts are required.
        int numClips = 0, numPlays = 0, numShares = 0;

        if (!json.isNull("stats")) {
            JSONObject statsObj = json.getJSONObject("stats");
            numClips = statsObj.getInt("clips");
            numPlays = statsObj.getInt("plays");
            numShares = statsObj.getInt("shares");
        }

        // A league is always inserted first among the sub-tags. For example, children [A, B] plus
        // a league L give [L, A, B], and with no children the list is just [L].
        if (!json.isNull("league")) {
            Tag league = tagFromJson(json.getJSONObject("league"));

            if (subTags == null) {
                subTags = new ArrayList<>(1);
            }
            subTags.add(0, league);
        }

        return new Tag(id, followId, name, type, following, subTags,
                logoUrl, websiteUrl, desc, numClips, numPlays, numShares);
    }

    public static ArrayList<Tag> tagsFromJson(JSONArray json) throws MalformedURLException, JSONException {
        ArrayList<Tag> result = new ArrayList<>(json.length());

        for (int i = 0, n = json.length(); i < n; ++i) {
            result.add(tagFromJson(json.getJSONObject(i)));
        }

        return result;
    }

    /**
     * The numeric id is read as an int and stored as a string.
     */
    public static TwitterUser twitterUserFromJson(JSONObject json) throws JSONException {
        String userId = Integer.toString(json.getInt("id"));
        String userName = json.getString("name");
        String userLogin = json.getString("screen_name");
        // A default profile image gives null. Otherwise "_normal." is replaced with ".", so
        // ".../abc_normal.png" becomes ".../abc.png".
        String userImage = json.getBoolean("default_profile_image")
                ? null : json.getString("profile_image_url").replace("_normal.", ".");

        return new TwitterUser(userId, userName, userLogin, userImage);
    }

    /**
     * Shared URL reader: a missing key, a JSON null or an empty string all give null, and any
     * other text must parse as a URL or MalformedURLException is thrown.
     */
    public static URL optUrl(JSONObject json, String key) throws MalformedURLException, JSONException {
        final String value = json.isNull(key) ? null : json.getString(key);
        return TextUtils.isEmpty(value) ? null : new URL(value);
    }

    /**
     * Inverse of scheduleItemFromJson: timeZone is stored under "timezone" and schedule under "schedule".
     * A null location is written as JSON null.
     */
    public static JSONObject scheduleItemToJson(BookmarkStore.Bookmark scheduleItem)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("time", scheduleItem.timestamp);
        json.put("timezone", scheduleItem.timeZone);
        // locationToJson returns JSONObject.NULL for a null location, so the key is kept rather
        // than dropped.
        json.put("location", locationToJson(scheduleItem.location));
        json.put("schedule", scheduleToJson(scheduleItem.schedule));

        return json;
    }

}
