/*
 * Binder interface notified with each new location.
 */
package location;

import android.location.Location;
import android.os.IInterface;

public interface LocationListener extends IInterface {
    void onLocationChanged(Location location);
}
