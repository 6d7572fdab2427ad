/*
 * Reads and writes booleans and URLs on a Parcel, in matching pairs. Each read must happen in the
 * same order as its write.
 */
package app.api;

import android.os.Parcel;

import java.net.MalformedURLException;
import java.net.URL;

public final class ParcelUtils {

    public static boolean readBoolean(Parcel in) {
        // Any non-zero int reads as true, and writeBoolean writes only 1 or 0.
        return in.readInt() != 0;
    }

    public static URL readUrl(Parcel in, ClassLoader loader) throws MalformedURLException {
        Object value = in.readValue(loader);
        // The value is written as a string (or null) by writeUrl, so the cast holds. A null stays
        // null instead of becoming an exception.
        return (value == null) ? null : new URL((String) value);
    }

    public static void writeBoolean(Parcel out, boolean value) {
        out.writeInt(value ? 1 : 0);
    }

    public static void writeUrl(Parcel out, URL value) {
        out.writeValue((value == null) ? null : value.toString());
    }
}
