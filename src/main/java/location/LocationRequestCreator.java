/*
 * Rebuilds a LocationRequest2 from a safe-parcel. Fields are read by id until the object's end,
 * any id that is absent keeps the default set below, and unknown ids are skipped so extra fields
 * do not break parsing.
 */
package location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Gives the position where this object's data ends, which bounds the read loop.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults used when a field is missing. For example, a parcel holding only field 2 = 100
        // yields enabled true, priority 100, distance 0, expiration Long.MAX_VALUE and maxUpdates
        // Integer.MAX_VALUE.
        long priority = 50;
        long expirationTime = Long.MAX_VALUE;
        boolean enabled = true;
        float minimumUpdateDistance = 0;
        int maxUpdates = Integer.MAX_VALUE;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int field = SafeParcelReader.getFieldId(header);
            if (field == 1) {
                enabled = SafeParcelReader.readBoolean(parcel, header);
            } else if (field == 2) {
                priority = SafeParcelReader.readLong(parcel, header);
            } else if (field == 3) {
                minimumUpdateDistance = SafeParcelReader.readFloat(parcel, header);
            } else if (field == 4) {
                expirationTime = SafeParcelReader.readLong(parcel, header);
            } else if (field != 5) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                maxUpdates = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Throws if reading did not stop exactly at the object's end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new LocationRequest2(enabled, priority, minimumUpdateDistance, expirationTime, maxUpdates);
    }

    @Override
    public final Object[] newArray(int i) {
        // Typed array as required by the Parcelable.Creator contract.
        return new LocationRequest2[i];
    }
}
