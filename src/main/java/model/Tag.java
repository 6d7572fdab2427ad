/*
 * Models an immutable followable tag. Following changes are made by copying with withFollowing or
 * toggleFollowing and are then announced through Broadcaster: notifyChanged carries the whole tag,
 * and broadcastFollowChange carries only the new state. Listeners register with addListener and
 * get typed callbacks from the two nested receiver classes. Tags also travel as Parcelables,
 * including their nested tag list, and compare by id alone.
 */
package model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import app.api.ParcelUtils;
import app.clip.Intents;
import broadcast.Broadcaster;

/**
 * A followable tag: show, network, league, team or plain tag. Two tags are equal when their ids
 * are, whatever their following state.
 */
public final class Tag implements Parcelable {
    public final int id;
    public final String followId;
    public final String name;
    public final String type;
    public final boolean following;
    /**
     * Nested tags, which may be null; the Parcel form keeps null apart from an empty list.
     */
    public final ArrayList<Tag> tags;
    public final URL logoUrl;
    public final URL websiteUrl;
    public final String description;
    public final int numClips;
    public final int numPlays;
    public final int numShares;

    public Tag(int id, String followId, String name, String type, boolean following,
               ArrayList<Tag> tags, URL logoUrl, URL websiteUrl, String description,
               int numClips, int numPlays, int numShares) {
        this.id = id;
        this.followId = followId;
        this.name = name;
        this.type = type;
        this.following = following;
        this.tags = tags;
        this.logoUrl = logoUrl;
        this.websiteUrl = websiteUrl;
        this.description = description;
        this.numClips = numClips;
        this.numPlays = numPlays;
        this.numShares = numShares;
    }

    /**
     * The copy keeps the id, so it still equals this tag and can replace it in sets and lists that
     * look it up by equality.
     */
    public Tag withFollowing(boolean following) {
        return new Tag(id, followId, name, type, following, tags, logoUrl, websiteUrl,
                description, numClips, numPlays, numShares);
    }

    public Tag toggleFollowing() {
        return withFollowing(!following);
    }

    /** Sort key: shows first, then leagues, teams, networks and other tags. */
    public int getOrder() {
        // A null type throws NullPointerException, since a switch on a String calls its hashCode.
        // Example: sorting a team (2) and a show (0) by this key puts the show first.
        switch (type) {
            case "show":
                return 0;
            case "league":
                return 1;
            case "team":
                return 2;
            case "network":
                return 3;
            default:
                return 4;
        }
    }

    public void notifyChanged() {
        // Sends this tag as a Parcelable extra under ACTION_TAG_UPDATED; only receivers registered
        // for that action, such as a TagChangeListener added through addListener, pick it up.
        Broadcaster.send(new Intent(Intents.ACTION_TAG_UPDATED).putExtra(Intents.EXTRA_TAG, this));
    }

    public static void broadcastFollowChange(boolean following) {
        Broadcaster.send(new Intent(Intents.ACTION_FOLLOW_TAG).putExtra(Intents.EXTRA_FOLLOWING, following));
    }

    public static void addListener(Context context, TagChangeListener listener) {
        // Each listener is registered for just its own action, so a TagChangeListener never sees
        // follow broadcasts.
        Broadcaster.getInstance(context).registerReceiver(listener,
                new IntentFilter(Intents.ACTION_TAG_UPDATED));
    }

    public static void addListener(Context context, FollowStateListener listener) {
        Broadcaster.getInstance(context).registerReceiver(listener,
                new IntentFilter(Intents.ACTION_FOLLOW_TAG));
    }

    /** Receives a tag changed by notifyChanged. */
    public static abstract class TagChangeListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes null to onTagChanged when the intent has no tag extra.
            onTagChanged(intent.<Tag>getParcelableExtra(Intents.EXTRA_TAG));
        }

        public void onTagChanged(Tag tag) {
        }
    }

    /** Receives the new state after the user followed or unfollowed a tag. */
    public static abstract class FollowStateListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, that is, unfollowed.
            onFollowChanged(intent.getBooleanExtra(Intents.EXTRA_FOLLOWING, false));
        }

        public void onFollowChanged(boolean following) {
        }
    }

    @Override
    public boolean equals(Object o) {
        // Following state, name and counts are ignored, so a followed copy and an unfollowed copy
        // are equal.
        return o instanceof Tag && ((Tag) o).id == id;
    }

    @Override
    public int hashCode() {
        // Uses the id itself, which keeps it consistent with equals.
        return id;
    }

    private Tag(Parcel in) throws MalformedURLException {
        id = in.readInt();
        followId = in.readString();
        name = in.readString();
        type = in.readString();
        following = ParcelUtils.readBoolean(in);
        // A leading int of 0 means the list was null; any other value is followed by the typed
        // list, whose items are read by this same CREATOR.
        tags = in.readInt() == 0 ? null : in.createTypedArrayList(CREATOR);
        logoUrl = ParcelUtils.readUrl(in, null);
        websiteUrl = ParcelUtils.readUrl(in, null);
        description = in.readString();
        numClips = in.readInt();
        numPlays = in.readInt();
        numShares = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(followId);
        out.writeString(name);
        out.writeString(type);
        ParcelUtils.writeBoolean(out, following);
        // Writes the null flag before the list so the reader knows whether a list follows; each
        // nested tag is written by its own writeToParcel.
        out.writeInt(tags == null ? 0 : 1);
        if (tags != null) {
            out.writeTypedList(tags);
        }
        ParcelUtils.writeUrl(out, logoUrl);
        ParcelUtils.writeUrl(out, websiteUrl);
        out.writeString(description);
        out.writeInt(numClips);
        out.writeInt(numPlays);
        out.writeInt(numShares);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tag> CREATOR = new Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            try {
                return new Tag(in);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
