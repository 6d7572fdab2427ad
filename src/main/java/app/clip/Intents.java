/*
 * Builds the explicit Intents that open each screen of the app, and defines the action and extra
 * key strings that senders and receivers share. Every factory method targets one activity class
 * and uses the application instance from RkApplication.getInstance() as the Context. It attaches
 * its arguments under the EXTRA_ keys and returns the Intent without starting it, so callers
 * decide how to launch it. Receivers must read each extra with the same key and value type that
 * the factory used.
 */
package app.clip;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;

import model.ClipDetails;
import model.Clip;
import model.Discover;
import model.Network;
import model.Profile;
import model.Schedule;
import model.Tag;

import app.api.BookmarkStore;

import tv.obdaria.android.RkApplication;
import tv.obdaria.android.activity.ActivityListActivity;
import tv.obdaria.android.activity.AutoCompleteActivity;
import tv.obdaria.android.activity.ChangeEmailActivity;
import tv.obdaria.android.activity.ClipListActivity;
import tv.obdaria.android.activity.CommentListActivity;
import tv.obdaria.android.activity.ConnectActivity;
import tv.obdaria.android.activity.ContactListActivity;
import tv.obdaria.android.activity.CreateAccountActivity;
import tv.obdaria.android.activity.EmbedCodeActivity;
import tv.obdaria.android.activity.FavoriteNetworksActivity;
import tv.obdaria.android.activity.FollowActivity;
import tv.obdaria.android.activity.InviteFriendsActivity;
import tv.obdaria.android.activity.LoginActivity;
import tv.obdaria.android.activity.MainActivity;
import tv.obdaria.android.activity.MoreActivity;
import tv.obdaria.android.activity.ProfileActivity;
import tv.obdaria.android.activity.SelectSegmentActivity;
import tv.obdaria.android.activity.ShareClipActivity;
import tv.obdaria.android.activity.TagListActivity;
import tv.obdaria.android.activity.UniversalViewAllActivity;
import tv.obdaria.android.activity.WebActivity;

/**
 * Only static members, so no instance is ever needed.
 */
public final class Intents {

    /**
     * Resolves to "app.clip" here, so every action and extra below takes that prefix, for example
     * "app.clip.clip_deleted". Moving this class to another package changes every key string at
     * once.
     */
    public static final String PACKAGE_NAME = Intents.class.getPackage().getName();

    /**
     * The ACTION_ strings are action names only; no method in this class sends them.
     */
    public static final String ACTION_CLIP_DELETED = PACKAGE_NAME + ".clip_deleted";
    public static final String ACTION_CLIP_FLOW_CANCELLED = PACKAGE_NAME + ".clip_flow_cancelled";
    public static final String ACTION_CLIP_UPDATED = PACKAGE_NAME + ".clip_updated";
    public static final String ACTION_CONNECTIVITY_CHANGED = PACKAGE_NAME + ".connectivity_changed";
    public static final String ACTION_FOLLOW_PROFILE = PACKAGE_NAME + ".follow_profile";
    public static final String ACTION_FOLLOW_TAG = PACKAGE_NAME + ".follow_tag";
    public static final String ACTION_FORCE_UPGRADE = PACKAGE_NAME + ".force_upgrade";
    public static final String ACTION_GCM_RECEIVED = PACKAGE_NAME + ".gcm_received";
    public static final String ACTION_LOGIN_RESET = PACKAGE_NAME + ".login_reset";
    public static final String ACTION_PROFILE_UPDATED = PACKAGE_NAME + ".profile_updated";
    public static final String ACTION_TAG_UPDATED = PACKAGE_NAME + ".tag_updated";

    /**
     * Some keys carry different value types depending on the sender. EXTRA_ID holds a String from
     * clipListByIdIntent but an int from profileByIdIntent, so the reader must pick the matching
     * getter.
     */
    public static final String EXTRA_BOOKMARK = PACKAGE_NAME + ".bookmark";
    public static final String EXTRA_CLIP = PACKAGE_NAME + ".clip";
    public static final String EXTRA_CLIP_START = PACKAGE_NAME + ".clip_start";
    public static final String EXTRA_CLIP_END = PACKAGE_NAME + ".clip_end";
    public static final String EXTRA_CODE = PACKAGE_NAME + ".code";
    public static final String EXTRA_COUNT = PACKAGE_NAME + ".count";
    public static final String EXTRA_DISCOVER = PACKAGE_NAME + ".discover";
    public static final String EXTRA_EDIT = PACKAGE_NAME + ".edit";
    public static final String EXTRA_ERROR = PACKAGE_NAME + ".error";
    public static final String EXTRA_FAVORITES = PACKAGE_NAME + ".favorites";
    public static final String EXTRA_FOLLOWING = PACKAGE_NAME + ".following";
    public static final String EXTRA_HASHTAG = PACKAGE_NAME + ".hashtag";
    public static final String EXTRA_HINT = PACKAGE_NAME + ".hint";
    public static final String EXTRA_ID = PACKAGE_NAME + ".id";
    public static final String EXTRA_IMAGE_IN = PACKAGE_NAME + ".image_in";
    public static final String EXTRA_IMAGE_OUT = PACKAGE_NAME + ".image_out";
    public static final String EXTRA_INDEX = PACKAGE_NAME + ".index";
    public static final String EXTRA_KEY = PACKAGE_NAME + ".key";
    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";
    public static final String EXTRA_NETWORKS = PACKAGE_NAME + ".networks";
    public static final String EXTRA_PROFILE = PACKAGE_NAME + ".profile";
    public static final String EXTRA_PROGRAM = PACKAGE_NAME + ".program";
    public static final String EXTRA_PROVIDER = PACKAGE_NAME + ".provider";
    public static final String EXTRA_QUERY = PACKAGE_NAME + ".query";
    public static final String EXTRA_RESPOND = PACKAGE_NAME + ".respond";
    public static final String EXTRA_SCHEDULE = PACKAGE_NAME + ".schedule";
    public static final String EXTRA_SEGMENT_START = PACKAGE_NAME + ".segment_start";
    public static final String EXTRA_SEGMENT_END = PACKAGE_NAME + ".segment_end";
    public static final String EXTRA_SELECTION = PACKAGE_NAME + ".selection";
    public static final String EXTRA_SOURCE = PACKAGE_NAME + ".source";
    public static final String EXTRA_STATE = PACKAGE_NAME + ".state";
    public static final String EXTRA_TAB = PACKAGE_NAME + ".tab";
    public static final String EXTRA_TAG = PACKAGE_NAME + ".tag";
    public static final String EXTRA_TEXT = PACKAGE_NAME + ".text";
    public static final String EXTRA_THUMB_TIME = PACKAGE_NAME + ".thumb_time";
    public static final String EXTRA_TIMEZONE = PACKAGE_NAME + ".timezone";
    public static final String EXTRA_TOKEN = PACKAGE_NAME + ".token";
    public static final String EXTRA_TOP = PACKAGE_NAME + ".top";
    public static final String EXTRA_TYPE = PACKAGE_NAME + ".type";
    public static final String EXTRA_URL = PACKAGE_NAME + ".url";
    public static final String EXTRA_VERIFIER = PACKAGE_NAME + ".verifier";
    public static final String EXTRA_VOTE = PACKAGE_NAME + ".vote";

    /**
     * Opens SelectSegmentActivity with a schedule, timezone and location. segmentSelectionIntent
     * opens the same activity with a bookmark instead, so that activity must handle either set of
     * extras.
     */
    public static Intent selectSegmentIntent(final Schedule schedule, final String timezone, final Location location) {
        return new Intent(RkApplication.getInstance(), SelectSegmentActivity.class)
                .putExtra(EXTRA_SCHEDULE, schedule)
                .putExtra(EXTRA_TIMEZONE, timezone)
                .putExtra(EXTRA_LOCATION, location);
    }

    public static Intent tagListIntent(final Tag tag) {
        return new Intent(RkApplication.getInstance(), TagListActivity.class)
                .putExtra(EXTRA_TAG, tag);
    }

    /**
     * Both extras are stored as given, null included.
     */
    public static Intent universalViewAllIntent(final String type, final String query) {
        return new Intent(RkApplication.getInstance(), UniversalViewAllActivity.class)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_QUERY, query);
    }

    public static Intent activityListIntent() {
        return new Intent(RkApplication.getInstance(), ActivityListActivity.class);
    }

    /**
     * FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition. The top offset and selection
     * index travel as ints beside the text and hint.
     */
    public static Intent autoCompleteIntent(final int top, final String text, final String hint, final int selection) {
        return new Intent(RkApplication.getInstance(), AutoCompleteActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra(EXTRA_TEXT, text)
                .putExtra(EXTRA_TOP, top)
                .putExtra(EXTRA_SELECTION, selection)
                .putExtra(EXTRA_HINT, hint);
    }

    public static Intent changeEmailIntent(final Profile profile) {
        return new Intent(RkApplication.getInstance(), ChangeEmailActivity.class)
                .putExtra(EXTRA_PROFILE, profile);
    }

    /**
     * Each clipListBy method opens ClipListActivity and sets exactly one of EXTRA_ID, EXTRA_CLIP,
     * EXTRA_DISCOVER, EXTRA_HASHTAG, EXTRA_PROGRAM or EXTRA_TAG. The receiver can tell which kind
     * of list to show by which key is present.
     */
    public static Intent clipListByIdIntent(final String id) {
        return new Intent(RkApplication.getInstance(), ClipListActivity.class)
                .putExtra(EXTRA_ID, id);
    }

    public static Intent clipListByClipIntent(final Clip clip) {
        return new Intent(RkApplication.getInstance(), ClipListActivity.class)
                .putExtra(EXTRA_CLIP, clip);
    }

    public static Intent clipListByDiscoverIntent(final Discover discover) {
        return new Intent(RkApplication.getInstance(), ClipListActivity.class)
                .putExtra(EXTRA_DISCOVER, discover);
    }

    public static Intent clipListByHashtagIntent(final String hashtag) {
        return new Intent(RkApplication.getInstance(), ClipListActivity.class)
                .putExtra(EXTRA_HASHTAG, hashtag);
    }

    /**
     * The ClipDetails object goes under EXTRA_PROGRAM, not EXTRA_CLIP.
     */
    public static Intent clipListByProgramIntent(final ClipDetails details) {
        return new Intent(RkApplication.getInstance(), ClipListActivity.class)
                .putExtra(EXTRA_PROGRAM, details);
    }

    public static Intent clipListByTagIntent(final Tag tag) {
        return new Intent(RkApplication.getInstance(), ClipListActivity.class)
                .putExtra(EXTRA_TAG, tag);
    }

    /**
     * The provider int is passed through unchanged.
     */
    public static Intent shareClipIntent(final Clip clip, final int provider) {
        return new Intent(RkApplication.getInstance(), ShareClipActivity.class)
                .putExtra(EXTRA_CLIP, clip)
                .putExtra(EXTRA_PROVIDER, provider);
    }

    /**
     * EXTRA_EDIT carries the boolean as given.
     */
    public static Intent commentListIntent(final Clip clip, final boolean edit) {
        return new Intent(RkApplication.getInstance(), CommentListActivity.class)
                .putExtra(EXTRA_CLIP, clip)
                .putExtra(EXTRA_EDIT, edit);
    }

    public static Intent connectIntent() {
        return new Intent(RkApplication.getInstance(), ConnectActivity.class);
    }

    /**
     * Differs from contactListAlternateIntent only in the EXTRA_SOURCE value, 1 here and 2 there.
     */
    public static Intent contactListIntent() {
        return new Intent(RkApplication.getInstance(), ContactListActivity.class)
                .putExtra(EXTRA_SOURCE, 1);
    }

    public static Intent contactListAlternateIntent() {
        return new Intent(RkApplication.getInstance(), ContactListActivity.class)
                .putExtra(EXTRA_SOURCE, 2);
    }

    /**
     * The source argument is stored under EXTRA_PROVIDER, the same key shareClipIntent uses.
     */
    public static Intent createAccountIntent(final boolean respond, final int source, final Bundle extras) {
        final Intent intent = new Intent(RkApplication.getInstance(), CreateAccountActivity.class)
                .putExtra(EXTRA_RESPOND, respond)
                .putExtra(EXTRA_PROVIDER, source);
        // putExtras runs after the two own extras are set. If the bundle holds EXTRA_RESPOND or
        // EXTRA_PROVIDER, its values overwrite the arguments. A null bundle is skipped.
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public static Intent embedCodeIntent(final Clip clip) {
        return new Intent(RkApplication.getInstance(), EmbedCodeActivity.class)
                .putExtra(EXTRA_CLIP, clip);
    }

    /**
     * Both lists are attached as given.
     */
    public static Intent favoriteNetworksIntent(final ArrayList<Network> networks, final ArrayList<String> favorites) {
        return new Intent(RkApplication.getInstance(), FavoriteNetworksActivity.class)
                .putExtra(EXTRA_NETWORKS, networks)
                .putExtra(EXTRA_FAVORITES, favorites);
    }

    public static Intent followIntent() {
        return new Intent(RkApplication.getInstance(), FollowActivity.class);
    }

    public static Intent webIntent(final String url) {
        return new Intent(RkApplication.getInstance(), WebActivity.class)
                .putExtra(EXTRA_URL, url);
    }

    public static Intent inviteFriendsIntent() {
        return new Intent(RkApplication.getInstance(), InviteFriendsActivity.class);
    }

    /**
     * As in createAccountIntent, a non-null bundle is merged last, so its entries win over
     * EXTRA_RESPOND.
     */
    public static Intent loginIntent(final boolean respond, final Bundle extras) {
        final Intent intent = new Intent(RkApplication.getInstance(), LoginActivity.class)
                .putExtra(EXTRA_RESPOND, respond);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing MainActivity in the task come forward with the
     * activities above it finished, instead of stacking a new copy.
     */
    public static Intent mainIntent(final Clip clip) {
        final Intent intent = new Intent(RkApplication.getInstance(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A null clip leaves EXTRA_CLIP absent rather than present with a null value.
        if (clip != null) {
            intent.putExtra(EXTRA_CLIP, clip);
        }
        return intent;
    }

    public static Intent moreIntent(final Clip clip) {
        return new Intent(RkApplication.getInstance(), MoreActivity.class)
                .putExtra(EXTRA_CLIP, clip);
    }

    /**
     * The id goes in as an int; profileIntent sends the whole Profile under EXTRA_PROFILE instead.
     */
    public static Intent profileByIdIntent(final int id) {
        return new Intent(RkApplication.getInstance(), ProfileActivity.class)
                .putExtra(EXTRA_ID, id);
    }

    public static Intent profileIntent(final Profile profile) {
        return new Intent(RkApplication.getInstance(), ProfileActivity.class)
                .putExtra(EXTRA_PROFILE, profile);
    }

    public static Intent segmentSelectionIntent(final BookmarkStore.Bookmark bookmark) {
        return new Intent(RkApplication.getInstance(), SelectSegmentActivity.class)
                .putExtra(EXTRA_BOOKMARK, bookmark);
    }
}
