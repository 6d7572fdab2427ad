/*
 * Holds one search-results row and copies it through a Parcel; an entry with no item is a header,
 * and decrementCount and withItem return changed copies instead of mutating this one.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of the search results: a section header (title and count, no item) or one item of the
 * section's type (a Clip, Profile, Tag, Schedule or hashtag String).
 */
public final class SearchEntry<T> implements Parcelable {
    public final String type;
    public final String title;
    public final int count;
    public final T item;

    public SearchEntry(String type, String title, int count, T item) {
        this.type = type;
        this.title = title;
        this.count = count;
        this.item = item;
    }

    public boolean isHeader() {
        return item == null;
    }

    /**
     * There is no lower bound: a count of 0 becomes -1.
     */
    public SearchEntry<T> decrementCount() {
        return new SearchEntry<>(type, title, count - 1, item);
    }

    public SearchEntry<T> withItem(T item) {
        return new SearchEntry<>(type, title, count, item);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(title);
        out.writeInt(count);
        // writeValue records the item's runtime type before its data, so the item must be a type
        // Parcel.writeValue accepts, such as a String or a Parcelable; a null item is written too
        // and reads back as a header.
        out.writeValue(item);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchEntry<?>> CREATOR = new Creator<SearchEntry<?>>() {
        @Override
        public SearchEntry<?> createFromParcel(Parcel in) {
            return new SearchEntry<>(in.readString(), in.readString(), in.readInt(),
                    in.readValue(SearchEntry.class.getClassLoader()));
        }

        @Override
        public SearchEntry<?>[] newArray(int size) {
            return new SearchEntry<?>[size];
        }
    };
}
