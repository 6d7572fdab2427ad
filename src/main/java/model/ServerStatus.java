/*
 * Holds the API status reply as public final strings and a status code, set once by the
 * constructor; nothing here compares androidMinVersion with the running app.
 */
package model;

/**
 * The API's status reply: servers, the lowest supported app version and a status message.
 */
public final class ServerStatus {
    public final String servicesServer;
    public final String androidMinVersion;
    public final int statusCode;
    public final String statusMessage;

    public ServerStatus(String servicesServer, String androidMinVersion, int statusCode, String statusMessage) {
        this.servicesServer = servicesServer;
        this.androidMinVersion = androidMinVersion;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
