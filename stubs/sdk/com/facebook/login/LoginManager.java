// Stand-in for the Facebook sign-in service (com.facebook.*; a sign-in service is not rebuilt).
// A login succeeds only for the StandInAccount a test or the start has set, granting the asked
// permissions that account grants, and cancels while none is set. Results reach the callback
// registered for the CallbackManager, on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.StandInAccount;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class LoginManager {
    /** The application id the stand-in's tokens carry. */
    static final String APPLICATION_ID = "stand-in-app";

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The CallbackManager is ignored; results go straight to this callback instead of through the
     * manager's onActivityResult as in the Facebook SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * No login screen opens and the activity is ignored; unlike the Facebook SDK, publish
     * permissions are not rejected here.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(Collection<String> permissions) {
        FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            StandInAccount account = StandInAccount.get();
            if (account == null) {
                if (target != null) {
                    target.onCancel();
                }
                return;
            }
            AccessToken old = AccessToken.getCurrentAccessToken();
            Set<String> granted = new HashSet<>();
            granted.add("public_profile");
            if (old != null && account.id.equals(old.getUserId())) {
                granted.addAll(old.getPermissions());
            }
            Set<String> denied = new HashSet<>();
            for (String permission : permissions) {
                (account.grantedPermissions.contains(permission) ? granted : denied).add(permission);
            }
            Date now = new Date();
            AccessToken token = new AccessToken(account.issueToken(), APPLICATION_ID, account.id, granted, denied,
                    null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                    new Date(now.getTime() + 60L * 24 * 3600 * 1000), now, new Date(now.getTime() + 90L * 24 * 3600 * 1000));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(account.id, account.name, account.pictureUrl));
            if (target != null) {
                target.onSuccess(new LoginResult(token));
            }
        });
    }
}
