/*
 * Builds absolute site URLs from paths through ApiSecrets.buildUrl, for opening in a browser.
 */
package links;

import app.net.ApiSecrets;

/**
 * Pages of the web site that the app opens in the browser.
 */
public final class WebLinks {

    public static String forgotPasswordUrl() {
        return ApiSecrets.buildUrl("/accounts/password/reset/");
    }
}
