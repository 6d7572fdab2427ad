// Stand-in for the Facebook sign-in service (com.facebook.*): where an access token came from.
package com.facebook;

public enum AccessTokenSource {
    /**
     * Only one of the SDK's token sources.
     */
    FACEBOOK_APPLICATION_WEB
}
