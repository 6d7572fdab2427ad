/*
 * Application entry point. It starts Sentry crash reporting, then all app services, and counts
 * resumed activities so any code can ask whether the app is in the foreground. The constructor
 * stores the instance statically, so getInstance returns it once the process has created the
 * application.
 */
package tv.obdaria.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.api.AppUtils;

import app.clip.Services;

import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

public final class RkApplication extends Application {

    private static RkApplication instance;

    /**
     * Changed only by the lifecycle callbacks below; it is above zero while any activity is
     * between onResume and onPause.
     */
    private static int resumedActivityCount;

    public RkApplication() {
        instance = this;
    }

    public static RkApplication getInstance() {
        return instance;
    }

    public static boolean isInForeground() {
        return resumedActivityCount > 0;
    }

    /**
     * Sets where events are reported, tags them with the app's version name as the release, and
     * takes the environment name from a string resource.
     */
    private void configureSentry(SentryAndroidOptions options) {
        options.setDsn("https://PUBLIC_KEY@o0.ingest.sentry.io/0");

        String appVersion = AppUtils.getAppVersionName();
        options.setRelease(appVersion);

        options.setEnvironment(getString(R.string.preference_value_production));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Started before Services.initAll, so Sentry is already active while the services start.
        SentryAndroid.init(this, options -> {
            configureSentry(options);
        });

        Services.initAll();

        // Track current resumed activity count so we can know if the user is in foreground
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivityCount++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                resumedActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }
}
