/*
 * Immutable value that pairs a device id and its push registration id with the id of the user it
 * belongs to.
 */
package model;

/**
 * A push registration of this device for a user.
 */
public final class Device {
    public final String deviceId;
    public final String registrationId;
    public final int userId;

    public Device(String deviceId, String registrationId, int userId) {
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.userId = userId;
    }
}
