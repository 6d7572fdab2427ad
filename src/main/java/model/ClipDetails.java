/*
 * Immutable description of the programme a schedule airs, parcelled field by field in a fixed
 * order. The tags list is optional, so a presence flag is written before its items.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The programme a schedule airs: title, show tag, other tags (null when none) and episode.
 */
public final class ClipDetails implements Parcelable {
    public final int id;
    public final String title;
    public final String subtitle;
    public final String description;
    public final Tag show;
    public final ArrayList<Tag> tags;
    public final int season;
    public final int episode;

    public ClipDetails(int id, String title, String subtitle, String description, Tag show,
                       ArrayList<Tag> tags, int season, int episode) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.show = show;
        this.tags = tags;
        this.season = season;
        this.episode = episode;
    }

    /**
     * Must read in the order writeToParcel writes. The show tag is a nested Parcelable loaded with
     * Tag's class loader.
     */
    private ClipDetails(Parcel in) {
        id = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        description = in.readString();
        show = in.readParcelable(Tag.class.getClassLoader());
        // A flag of 0 means the writer had a null list, so the field stays null rather than empty.
        // Any other flag is followed by a typed list read with Tag.CREATOR.
        tags = in.readInt() == 0 ? null : in.createTypedArrayList(Tag.CREATOR);
        season = in.readInt();
        episode = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(description);
        out.writeParcelable(show, flags);
        // The flag keeps null apart from an empty list: an empty list writes 1 and then a
        // zero-length list, so it reads back empty.
        out.writeInt(tags == null ? 0 : 1);
        if (tags != null) {
            out.writeTypedList(tags);
        }
        out.writeInt(season);
        out.writeInt(episode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ClipDetails> CREATOR = new Creator<ClipDetails>() {
        @Override
        public ClipDetails createFromParcel(Parcel in) {
            // Nothing here throws a checked exception, so no wrapping is needed, unlike Clip.
            return new ClipDetails(in);
        }

        @Override
        public ClipDetails[] newArray(int size) {
            return new ClipDetails[size];
        }
    };
}
