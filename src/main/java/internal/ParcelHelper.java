/*
 * Reads back what BaseBinderProxy.transactOneway writes: a zero flag means null, and any other
 * value is followed by the object.
 */
package internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a Parcelable written as binder calls write one: an int flag (0 for null), then the object.
 */
public final class ParcelHelper {
    /**
     * creator must match the type that was written, because it reads straight from the parcel's
     * current position.
     */
    public static Object readParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
