/*
 * Single-method contract that TaskFinisher uses to cancel a registered location update.
 */
package location;

/**
 * The client that location updates run through; TaskFinisher stops an update with it.
 */
interface LocationClient {
    void removeUpdates(UpdateCallback callback);
}
