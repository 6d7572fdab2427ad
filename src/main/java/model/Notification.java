/*
 * Immutable activity-list entry. withClip and withProfile return copies with one part replaced,
 * and withUnfollowed builds on withProfile. Parcelling writes and reads the eight fields in one
 * order, with the read flag through ParcelUtils and profile and clip as nested Parcelables.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.ParcelUtils;

/**
 * An entry of the user's activity list: who did what (activityType), on which clip if any.
 */
public final class Notification implements Parcelable {
    public final int id;
    public final int activityType;
    public final boolean read;
    public final long timeCreated;
    public final String message;
    public final Profile profile;
    public final Clip clip;
    public final int clipUpvotes;

    public Notification(int id, int activityType, boolean read, long timeCreated, String message,
                        Profile profile, Clip clip, int clipUpvotes) {
        this.id = id;
        this.activityType = activityType;
        this.read = read;
        this.timeCreated = timeCreated;
        this.message = message;
        this.profile = profile;
        this.clip = clip;
        this.clipUpvotes = clipUpvotes;
    }

    public Notification withClip(Clip clip) {
        // All other fields, including clipUpvotes, are carried over; clipUpvotes is not derived
        // from the new clip.
        return new Notification(id, activityType, read, timeCreated, message, profile, clip, clipUpvotes);
    }

    public Notification withProfile(Profile profile) {
        return new Notification(id, activityType, read, timeCreated, message, profile, clip, clipUpvotes);
    }

    public Notification withUnfollowed() {
        // Only a followed profile changes: its following flag clears and its follower count drops
        // by one, so 10 becomes 9. An entry that is already unfollowed returns this. profile must
        // be non-null.
        return profile.following ? withProfile(profile.withToggledFollow()) : this;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(activityType);
        ParcelUtils.writeBoolean(out, read);
        out.writeLong(timeCreated);
        out.writeString(message);
        out.writeParcelable(profile, flags);
        // clip may be null for an entry without a clip; writeParcelable and readParcelable carry
        // the null.
        out.writeParcelable(clip, flags);
        out.writeInt(clipUpvotes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            // Arguments evaluate left to right, so the reads follow the write order, and the final
            // readInt is clipUpvotes.
            return new Notification(in.readInt(), in.readInt(), ParcelUtils.readBoolean(in),
                    in.readLong(), in.readString(),
                    in.<Profile>readParcelable(Profile.class.getClassLoader()),
                    in.<Clip>readParcelable(Clip.class.getClassLoader()), in.readInt());
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
