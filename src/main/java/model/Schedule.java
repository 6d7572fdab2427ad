/*
 * Describes one airing and makes it Parcelable so it can travel in Intents and Bundles.
 * writeToParcel writes the id, two URLs, the two times and three nested Parcelables, and the
 * private Parcel constructor reads them back in exactly that order, so both must change together.
 * CREATOR is the entry Android calls to rebuild one.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

import app.api.ParcelUtils;

/**
 * One airing of a programme on a station, with the segment that can be clipped.
 */
public final class Schedule implements Parcelable {
    public final int id;
    public final URL video;
    public final URL thumbnail;
    public final long startTime;
    public final long endTime;
    public final Network station;
    public final ClipDetails details;
    public final Segment segment;

    public Schedule(int id, URL video, URL thumbnail, long startTime, long endTime,
                    Network station, ClipDetails details, Segment segment) {
        this.id = id;
        this.video = video;
        this.thumbnail = thumbnail;
        this.startTime = startTime;
        this.endTime = endTime;
        this.station = station;
        this.details = details;
        this.segment = segment;
    }

    /**
     * Reads fields in the order writeToParcel wrote them; a mismatch would misalign every later
     * read.
     */
    private Schedule(Parcel in) throws MalformedURLException {
        id = in.readInt();
        video = ParcelUtils.readUrl(in, null);
        thumbnail = ParcelUtils.readUrl(in, null);
        startTime = in.readLong();
        endTime = in.readLong();
        // Each nested object is read with its own class's loader so that its CREATOR can be found.
        station = in.readParcelable(Network.class.getClassLoader());
        details = in.readParcelable(ClipDetails.class.getClassLoader());
        segment = in.readParcelable(Segment.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        ParcelUtils.writeUrl(out, video);
        ParcelUtils.writeUrl(out, thumbnail);
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeParcelable(station, flags);
        out.writeParcelable(details, flags);
        out.writeParcelable(segment, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            try {
                return new Schedule(in);
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };
}
