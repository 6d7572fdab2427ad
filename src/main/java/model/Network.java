/*
 * Immutable station value that carries the network tag it belongs to; Clip.withNetworkTag rebuilds
 * one to change only that tag's following state. Parcelling writes and reads its six fields in one
 * order, with the logo through ParcelUtils and the tag as a nested Parcelable.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

import app.api.ParcelUtils;

/**
 * A station (channel) that airs schedules, with the network tag it belongs to.
 */
public final class Network implements Parcelable {
    public final int id;
    public final String name;
    public final URL logo;
    public final String callsign;
    public final Tag network;
    public final String timezone;

    public Network(int id, String name, URL logo, String callsign, Tag network, String timezone) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.callsign = callsign;
        this.network = network;
        this.timezone = timezone;
    }

    /**
     * Mirrors writeToParcel field for field. MalformedURLException from readUrl is passed up to
     * CREATOR.
     */
    private Network(Parcel in) throws MalformedURLException {
        id = in.readInt();
        name = in.readString();
        logo = ParcelUtils.readUrl(in, null);
        callsign = in.readString();
        // Tag's class loader lets readParcelable find the tag's creator; a null written by
        // writeParcelable reads back as null.
        network = in.readParcelable(Tag.class.getClassLoader());
        timezone = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        ParcelUtils.writeUrl(out, logo);
        out.writeString(callsign);
        out.writeParcelable(network, flags);
        out.writeString(timezone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Network> CREATOR = new Creator<Network>() {
        @Override
        public Network createFromParcel(Parcel in) {
            try {
                return new Network(in);
            } catch (MalformedURLException e) {
                // createFromParcel cannot throw a checked exception, so a bad logo URL surfaces as
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Network[] newArray(int size) {
            return new Network[size];
        }
    };
}
