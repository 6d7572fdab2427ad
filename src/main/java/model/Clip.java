/*
 * Models a clip as an immutable value: the with* methods rebuild it through copy, changing only
 * counters, flags, the owner or the nested schedule. Changes spread as local broadcasts.
 * markDeleted and notifyChanged send the clip as an extra, and a ClipListener registered with
 * addListener turns them into onClipDeleted and onClipUpdated. Parcelling writes and reads the
 * seventeen fields in one fixed order: URLs and booleans go through ParcelUtils, and owner and
 * schedule are nested Parcelables.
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

import app.api.ParcelUtils;
import app.clip.Intents;
import broadcast.Broadcaster;

/**
 * A clip cut out of a schedule. Immutable: the with* methods return changed copies, and
 * markDeleted/notifyChanged tell the registered ClipListeners about a change.
 */
public final class Clip implements Parcelable {
    public final String id;
    public final String caption;
    public final URL videoSdUrl;
    public final URL videoHdUrl;
    public final URL thumbnailUrl;
    public final URL shareUrl;
    public final boolean reclipped;
    public final int numComments;
    public final long timeCreated;
    public final Profile owner;
    public final Schedule schedule;
    public final URL embedCodeUrl;
    public final int vote;
    public final int score;
    public final int numPlays;
    public final long startTime;
    public final long endTime;

    public Clip(String id, String caption, URL videoSdUrl, URL videoHdUrl, URL thumbnailUrl,
                URL shareUrl, boolean reclipped, int numComments, long timeCreated, Profile owner,
                Schedule schedule, URL embedCodeUrl, int vote, int score, int numPlays,
                long startTime, long endTime) {
        this.id = id;
        this.caption = caption;
        this.videoSdUrl = videoSdUrl;
        this.videoHdUrl = videoHdUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.shareUrl = shareUrl;
        this.reclipped = reclipped;
        this.numComments = numComments;
        this.timeCreated = timeCreated;
        this.owner = owner;
        this.schedule = schedule;
        this.embedCodeUrl = embedCodeUrl;
        this.vote = vote;
        this.score = score;
        this.numPlays = numPlays;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Only the six fields that the with* methods change are parameters. Every other field,
     * including numPlays and the times, is carried over unchanged.
     */
    private Clip copy(boolean reclipped, int numComments, Profile owner, Schedule schedule,
                      int vote, int score) {
        return new Clip(id, caption, videoSdUrl, videoHdUrl, thumbnailUrl, shareUrl, reclipped,
                numComments, timeCreated, owner, schedule, embedCodeUrl, vote, score, numPlays,
                startTime, endTime);
    }

    public Clip withCommentAdded() {
        // Only the count grows; the new comment itself is not stored on the clip.
        return copy(reclipped, numComments + 1, owner, schedule, vote, score);
    }

    public Clip withReclipToggled() {
        return copy(!reclipped, numComments, owner, schedule, vote, score);
    }

    /** Adds delta to both the user's vote and the score. */
    public Clip withVoteDelta(int delta) {
        // Example: vote 0 and score 5 with delta 1 give vote 1 and score 6, and passing -1 undoes
        // it.
        return copy(reclipped, numComments, owner, schedule, vote + delta, score + delta);
    }

    public Clip withOwner(Profile owner) {
        return copy(reclipped, numComments, owner, schedule, vote, score);
    }

    /** Sets the following state of the station's network tag. */
    public Clip withNetworkTag(boolean following) {
        // schedule, its station and the station's network tag must be non-null, or a
        // NullPointerException is thrown. Only the tag's following state changes; the rest of the
        // station is copied.
        Network station = schedule.station;
        Network changed = new Network(station.id, station.name, station.logo, station.callsign,
                station.network.withFollowing(following), station.timezone);
        return withSchedule(changed, schedule.details);
    }

    /** Sets the following state of the programme's show tag. */
    public Clip withShowTag(boolean following) {
        ClipDetails d = schedule.details;
        // Rebuilds the details around the changed show tag; schedule.details and its show must be
        // non-null.
        ClipDetails changed = new ClipDetails(d.id, d.title, d.subtitle, d.description,
                d.show.withFollowing(following), d.tags, d.season, d.episode);
        return withSchedule(schedule.station, changed);
    }

    /**
     * Builds a new Schedule that keeps every field except station and details, then a copy of the
     * clip that holds it. The original clip and schedule stay unchanged.
     */
    private Clip withSchedule(Network station, ClipDetails details) {
        return copy(reclipped, numComments, owner, new Schedule(schedule.id, schedule.video,
                schedule.thumbnail, schedule.startTime, schedule.endTime, station, details,
                schedule.segment), vote, score);
    }

    public void markDeleted() {
        // Only announces the deletion; it removes nothing itself.
        Broadcaster.send(new Intent(Intents.ACTION_CLIP_DELETED).putExtra(Intents.EXTRA_CLIP, this));
    }

    public void notifyChanged(boolean voteChanged) {
        // voteChanged travels with the clip, so listeners can tell a vote change from other
        // updates.
        Broadcaster.send(new Intent(Intents.ACTION_CLIP_UPDATED).putExtra(Intents.EXTRA_CLIP, this)
                .putExtra(Intents.EXTRA_VOTE, voteChanged));
    }

    public static void addListener(Context context, ClipListener listener) {
        // One receiver gets both actions, and onReceive tells them apart by action.
        IntentFilter filter = new IntentFilter(Intents.ACTION_CLIP_DELETED);
        filter.addAction(Intents.ACTION_CLIP_UPDATED);
        Broadcaster.getInstance(context).registerReceiver(listener, filter);
    }

    /**
     * Receives clip deletions and updates; unregister through LocalBroadcastManager.
     */
    public static abstract class ClipListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Clip clip = intent.getParcelableExtra(Intents.EXTRA_CLIP);
            // Any action other than deletion is treated as an update, and a missing vote extra
            // reads as false.
            if (Intents.ACTION_CLIP_DELETED.equals(intent.getAction())) {
                onClipDeleted(clip);
            } else {
                onClipUpdated(clip, intent.getBooleanExtra(Intents.EXTRA_VOTE, false));
            }
        }

        /**
         * The empty defaults let subclasses override only the event they need.
         */
        public void onClipDeleted(Clip clip) {
        }

        public void onClipUpdated(Clip clip, boolean voteChanged) {
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change on one side must be
     * mirrored on the other. readUrl can throw MalformedURLException, which CREATOR turns into
     * IllegalStateException.
     */
    private Clip(Parcel in) throws MalformedURLException {
        id = in.readString();
        caption = in.readString();
        videoSdUrl = ParcelUtils.readUrl(in, null);
        videoHdUrl = ParcelUtils.readUrl(in, null);
        thumbnailUrl = ParcelUtils.readUrl(in, null);
        shareUrl = ParcelUtils.readUrl(in, null);
        reclipped = ParcelUtils.readBoolean(in);
        numComments = in.readInt();
        timeCreated = in.readLong();
        // Nested Parcelables are read with their own class loader so that their creator can be
        // found.
        owner = in.readParcelable(Profile.class.getClassLoader());
        schedule = in.readParcelable(Schedule.class.getClassLoader());
        embedCodeUrl = ParcelUtils.readUrl(in, null);
        vote = in.readInt();
        score = in.readInt();
        numPlays = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(caption);
        ParcelUtils.writeUrl(out, videoSdUrl);
        ParcelUtils.writeUrl(out, videoHdUrl);
        ParcelUtils.writeUrl(out, thumbnailUrl);
        ParcelUtils.writeUrl(out, shareUrl);
        // Paired with ParcelUtils.readBoolean in the parcel constructor, so both sides must change
        // together.
        ParcelUtils.writeBoolean(out, reclipped);
        out.writeInt(numComments);
        out.writeLong(timeCreated);
        // owner and schedule may be null: writeParcelable records the null, and readParcelable
        // returns it.
        out.writeParcelable(owner, flags);
        out.writeParcelable(schedule, flags);
        ParcelUtils.writeUrl(out, embedCodeUrl);
        out.writeInt(vote);
        out.writeInt(score);
        out.writeInt(numPlays);
        out.writeLong(startTime);
        out.writeLong(endTime);
    }

    @Override
    public int describeContents() {
        // Zero: no file descriptors are parcelled.
        return 0;
    }

    public static final Creator<Clip> CREATOR = new Creator<Clip>() {
        @Override
        public Clip createFromParcel(Parcel in) {
            try {
                return new Clip(in);
            } catch (MalformedURLException e) {
                // Wrapped because createFromParcel cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Clip[] newArray(int size) {
            return new Clip[size];
        }
    };
}
