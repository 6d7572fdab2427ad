package location;

import android.os.IInterface;

/**
 * Binder interface for device orientation updates (descriptor IDeviceOrientationListener).
 */
public interface DeviceOrientationListener extends IInterface {
}
