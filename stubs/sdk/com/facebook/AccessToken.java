// Stand-in for the Facebook sign-in service (com.facebook.*; a sign-in service is not rebuilt):
// the current user's access token. Only the members the app calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final Set<String> expiredPermissions;
    private final AccessTokenSource source;
    private final Date expires;
    private final Date lastRefresh;
    private final Date dataAccessExpirationTime;

    public AccessToken(String accessToken, String applicationId, String userId,
                       Collection<String> permissions, Collection<String> declinedPermissions,
                       Collection<String> expiredPermissions, AccessTokenSource accessTokenSource,
                       Date expirationTime, Date lastRefreshTime, Date dataAccessExpirationTime) {
        // The SDK's constructor rejects a null or empty token, application id or user id; this one
        // stores them as given.
        this.token = accessToken;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = copy(permissions);
        this.declinedPermissions = copy(declinedPermissions);
        this.expiredPermissions = copy(expiredPermissions);
        this.source = accessTokenSource;
        this.expires = expirationTime;
        this.lastRefresh = lastRefreshTime;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    private static Set<String> copy(Collection<String> values) {
        return values == null ? Collections.emptySet() : Collections.unmodifiableSet(new HashSet<>(values));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            // Held only in memory here; the SDK also caches the current token.
            current = token;
        }
        if (old != token) {
            AccessTokenTracker.TRACKING.notifyChanged(t -> t.onCurrentAccessTokenChanged(old, token));
        }
    }

    /**
     * Asks the service for a fresh token. While the account that owns the current token is still
     * set, a new token with the same permissions replaces it; otherwise the current token is cleared.
     */
    public static void refreshCurrentAccessTokenAsync() {
        // Answered locally from StandInAccount instead of by a server request as in the SDK; the
        // expiry is fixed at 60 days (5,184,000,000 ms) after now.
        new Handler(Looper.getMainLooper()).post(() -> {
            AccessToken old = getCurrentAccessToken();
            StandInAccount account = StandInAccount.get();
            if (old == null) {
                return;
            }
            if (account == null || !account.issued(old)) {
                setCurrentAccessToken(null);
                return;
            }
            Date now = new Date();
            setCurrentAccessToken(new AccessToken(account.issueToken(), old.applicationId, old.userId,
                    old.permissions, old.declinedPermissions, old.expiredPermissions, old.source,
                    new Date(now.getTime() + 60L * 24 * 3600 * 1000), now, old.dataAccessExpirationTime));
        });
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public Set<String> getExpiredPermissions() {
        return expiredPermissions;
    }

    public AccessTokenSource getSource() {
        return source;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public Date getDataAccessExpirationTime() {
        return dataAccessExpirationTime;
    }
}
