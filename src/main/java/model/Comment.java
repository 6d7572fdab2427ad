/*
 * Immutable comment value. writeToParcel and CREATOR exchange its six fields in one order, with
 * the author's profile as a nested Parcelable.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on the clip whose id is clip.
 */
public final class Comment implements Parcelable {
    public final int id;
    public final String clip;
    public final String text;
    public final long timeCreated;
    public final long timeUpdated;
    public final Profile profile;

    public Comment(int id, String clip, String text, long timeCreated, long timeUpdated,
                   Profile profile) {
        this.id = id;
        this.clip = clip;
        this.text = text;
        this.timeCreated = timeCreated;
        this.timeUpdated = timeUpdated;
        this.profile = profile;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(clip);
        out.writeString(text);
        out.writeLong(timeCreated);
        out.writeLong(timeUpdated);
        // profile may be null; readParcelable gives the null back.
        out.writeParcelable(profile, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the reads run in the order
            // writeToParcel writes: id, clip, text, both times, then profile. Swapping two
            // arguments of the same type would swap their values with no error.
            return new Comment(in.readInt(), in.readString(), in.readString(), in.readLong(),
                    in.readLong(), in.<Profile>readParcelable(Profile.class.getClassLoader()));
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
