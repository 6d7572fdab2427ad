/*
 * Reads the server address and client credentials from string resources on every call, through the
 * application instance, so it works only once that instance exists. buildUrl is the one place
 * where request paths are joined to the base URL.
 */
package app.net;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

/**
 * The API server's address and the app's client credentials, read from the resources
 * (res/values/config.xml and strings_requests.xml).
 */
public final class ApiSecrets {
    private ApiSecrets() {
    }

    /**
     * Example: "/api/v3/clips/" gives the base URL followed by that path. The base holds no '%',
     * so callers may run String.format over the result.
     */
    public static String buildUrl(String path) {
        return RkApplication.getInstance().getString(R.string.api_base_url) + path;
    }

    public static String getClientId() {
        return RkApplication.getInstance().getString(R.string.api_client_id);
    }

    public static String getClientSecret() {
        return RkApplication.getInstance().getString(R.string.api_client_secret);
    }

    public static String getStatusUrl() {
        return buildUrl("/api/v3/status/");
    }
}
