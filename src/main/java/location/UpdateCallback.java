package location;

/**
 * A registered location update, as LocationClient.removeUpdates takes it.
 */
interface UpdateCallback {
}
