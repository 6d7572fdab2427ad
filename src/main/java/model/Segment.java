/*
 * Holds a clip window's start, end and latest allowed end as epoch milliseconds and copies them
 * through a Parcel as three longs.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The clippable window of a schedule, in epoch milliseconds.
 */
public final class Segment implements Parcelable {
    public final long startTime;
    public final long endTime;
    public final long maxEndTime;

    public Segment(long startTime, long endTime, long maxEndTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.maxEndTime = maxEndTime;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(startTime);
        out.writeLong(endTime);
        out.writeLong(maxEndTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Segment> CREATOR = new Creator<Segment>() {
        @Override
        public Segment createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads land in startTime,
            // endTime and maxEndTime, the order writeToParcel used; nothing checks that start
            // precedes end.
            return new Segment(in.readLong(), in.readLong(), in.readLong());
        }

        @Override
        public Segment[] newArray(int size) {
            return new Segment[size];
        }
    };
}
