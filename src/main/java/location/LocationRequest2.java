/*
 * Carries five settings of a location request across binder calls in SafeParcel form. Each field
 * is written under its own tag inside a length header, and LocationRequestCreator rebuilds the
 * object from those tags.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A request parcelled with tagged fields 1 to 5; LocationRequestCreator reads it back.
 */
public final class LocationRequest2 implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<LocationRequest2> CREATOR = new LocationRequestCreator();

    final boolean enabled;
    final long priority;
    final float minimumUpdateDistance;
    final long expirationTime;
    final int maxUpdates;

    LocationRequest2(boolean enabled, long priority, float minimumUpdateDistance, long expirationTime, int maxUpdates) {
        this.enabled = enabled;
        this.priority = priority;
        this.minimumUpdateDistance = minimumUpdateDistance;
        this.expirationTime = expirationTime;
        this.maxUpdates = maxUpdates;
    }

    @Override
    public int describeContents() {
        // Zero because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The header marks where the object starts, so finishObjectHeader can write back its total
        // length and a reader can skip the object or any field it does not know.
        int start = SafeParcelWriter.beginObjectHeader(out);
        // Tag numbers 1 to 5 are the contract with LocationRequestCreator; renumbering or reusing
        // one breaks reading.
        SafeParcelWriter.writeBoolean(out, 1, enabled);
        SafeParcelWriter.writeLong(out, 2, priority);
        SafeParcelWriter.writeFloat(out, 3, minimumUpdateDistance);
        SafeParcelWriter.writeLong(out, 4, expirationTime);
        SafeParcelWriter.writeInt(out, 5, maxUpdates);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
