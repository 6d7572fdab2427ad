/*
 * Immutable discover row, parcelled as title, query and image URL in that order. The shared
 * DEFAULT stands for the new-clips feed.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

import app.api.ParcelUtils;

/**
 * A discover row: a titled clip search (query), or with a null query the new-clips feed.
 */
public final class Discover implements Parcelable {
    /** The new-clips feed; the first row of the discover list. */
    public static final Discover DEFAULT = new Discover("New clips", null, null);

    public final String title;
    public final String query;
    public final URL imageUrl;

    public Discover(String title, String query, URL imageUrl) {
        this.title = title;
        this.query = query;
        this.imageUrl = imageUrl;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(query);
        // Paired with ParcelUtils.readUrl in CREATOR, so both sides must change together.
        ParcelUtils.writeUrl(out, imageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Discover> CREATOR = new Creator<Discover>() {
        @Override
        public Discover createFromParcel(Parcel in) {
            try {
                // Arguments are evaluated left to right, which matches the write order. A URL that
                // fails to parse becomes IllegalStateException, because createFromParcel cannot
                // throw a checked exception.
                return new Discover(in.readString(), in.readString(), ParcelUtils.readUrl(in, null));
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Discover[] newArray(int size) {
            return new Discover[size];
        }
    };
}
