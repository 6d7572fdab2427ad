// Stand-in for Google Play services' location API (com.google.android.gms.location): a batch of
// locations handed to a LocationCallback. Only the members the app calls.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

public final class LocationResult implements Parcelable {
    public static final Parcelable.Creator<LocationResult> CREATOR = new Parcelable.Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel in) {
            return new LocationResult(in.createTypedArrayList(Location.CREATOR));
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    static LocationResult of(Location location) {
        return new LocationResult(Collections.singletonList(location));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A plain typed list, not Play services' SafeParcelable layout.
        out.writeTypedList(locations);
    }

    /** The newest location of the batch, or null when it is empty. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
