/*
 * Stateless static helpers: toasts and intents run on the application instance, formatting works
 * on plain values, and schedule URLs are built by adding a query to the schedule's thumbnail or
 * video URL. Every outside activity start except the first store attempt goes through the private
 * startActivity, which logs instead of crashing when no app can handle the intent.
 */
package app.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import java.net.URL;
import java.util.List;

import model.Schedule;

import tv.obdaria.android.R;
import tv.obdaria.android.RkApplication;

/**
 * Static helpers shared across the app: log tags, toasts, number and time formatting, and
 * intents to other apps. Everything runs on the application instance unless a caller passes an
 * activity.
 */
public final class AppUtils {
    /**
     * Built with buildLogTag itself, so it stays within the 23-character limit.
     */
    private static final String tag = buildLogTag(AppUtils.class);

    /**
     * The class's simple name, cut to the 23 characters that Log allows for a tag.
     */
    public static String buildLogTag(Class<?> cls) {
        final String name = cls.getSimpleName();
        // Example: a 30-character simple name keeps its first 23 characters, and shorter names
        // come back as they are. An anonymous class, whose simple name is empty, gives an empty
        // tag.
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static void showShortToast(int resId) {
        // The application context lets these be called from anywhere, but a Toast must still be
        // shown from a thread with a Looper, normally the main thread.
        Toast.makeText(RkApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(CharSequence text) {
        Toast.makeText(RkApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(int resId) {
        Toast.makeText(RkApplication.getInstance(), resId, Toast.LENGTH_LONG).show();
    }

    public static void showToastAt(int resId, int gravity, int xOffset, int yOffset) {
        final Toast toast = Toast.makeText(RkApplication.getInstance(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, xOffset, yOffset);
        toast.show();
    }

    /**
     * Short count text, truncated to one decimal: 999 stays "999", 1250 gives "1.2K" and
     * 3000000 gives "3M".
     */
    public static String formatCount(long count) {
        // Negative counts also land here and are printed in full.
        if (count < 1000L) {
            return Long.toString(count);
        }
        final boolean millions = count >= 1000000L;
        // Counts in tenths of the unit, truncating: 999999 gives 9999 tenths, printed "999.9K",
        // and 1999999 gives 19 tenths, "1.9M".
        final long tenths = count / (millions ? 100000L : 100L);
        // A zero tenth is dropped, so 2000 is "2K" rather than "2.0K".
        final String number = tenths % 10L == 0L ? Long.toString(tenths / 10L) : (tenths / 10L) + "." + (tenths % 10L);
        return number + (millions ? "M" : "K");
    }

    /**
     * Time relative to now, such as "5 minutes ago". Style 0 abbreviates ("5 min. ago"), any
     * other style writes it in full.
     */
    public static CharSequence formatRelativeTime(long timeMillis, int style) {
        // Now is the reference time and a minute is the finest unit, so a time a few seconds old
        // is reported in minutes rather than seconds.
        return DateUtils.getRelativeTimeSpanString(timeMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                style == 0 ? DateUtils.FORMAT_ABBREV_RELATIVE : 0);
    }

    public static void openUrlInBrowser(Context context, String url) {
        // Uri.parse does not check the URL, so a string that no app can open ends in the logged
        // ActivityNotFoundException.
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public static void openPlayStore() {
        final Context app = RkApplication.getInstance();
        final String packageName = app.getPackageName();
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because this starts from the application context,
            // not an activity.
            app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // The browser fallback goes through the logging helper, so a device with neither app
            // only logs.
            startActivity(app, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void sendEmail(Activity activity, List<String> to, String subject) {
        sendEmailWithBody(activity, to, subject, null);
    }

    public static void sendEmailWithBody(Activity activity, List<String> to, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: limits the choice to email apps. Recipients go in
        // EXTRA_EMAIL, which needs a String array, so to must not be null.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[0]))
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null body leaves EXTRA_TEXT unset, which is how sendEmail sends a subject only.
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        startActivity(activity, intent);
    }

    public static void sendSmsTo(Activity activity, List<String> to, String body) {
        // Recipients are joined with semicolons and then percent-encoded into the smsto: URI, e.g.
        // ["123", "456"] gives smsto:123%3B456.
        startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(TextUtils.join(";", to))))
                .putExtra("sms_body", body));
    }

    public static void sendSms(Activity activity, String body) {
        startActivity(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", body));
    }

    public static void shareText(Activity activity, String subject, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is titled with the subject and lists every app that accepts plain text.
        startActivity(activity, Intent.createChooser(intent, subject));
    }

    /**
     * The versionName of the installed package, or "" when it cannot be read.
     */
    public static String getAppVersionName() {
        final Context app = RkApplication.getInstance();
        try {
            final String name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            // versionName is optional in a package, so a missing one also gives "".
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The time zone id chosen in Settings, such as "America/New_York", or the setting's default.
     */
    public static String getTimeZoneName() {
        final Context app = RkApplication.getInstance();
        return PrefsStore.getString(app.getString(R.string.preference_key_time_zone),
                app.getString(R.string.preference_default_time_zone));
    }

    /**
     * The schedule's thumbnail URL asking for the frame at the given time, scaled to maxWidth.
     * Null when the schedule has no thumbnail.
     */
    public static String buildThumbnailUrl(Schedule schedule, long time, int maxWidth) {
        // Example: a thumbnail URL without a query gets "?time=5000&width=320" appended for time
        // 5000 and width 320.
        return withQuery(schedule.thumbnail, "time=" + time + "&width=" + maxWidth);
    }

    /**
     * The schedule's stream URL limited to the span between the two positions. Null when the
     * schedule has no video.
     */
    public static String buildPreviewUrl(Schedule schedule, long seekPosition, long lastPosition) {
        // Joined the same way, e.g. start 0 and end 30000 append start=0&end=30000.
        return withQuery(schedule.video, "start=" + seekPosition + "&end=" + lastPosition);
    }

    private static String withQuery(URL url, String query) {
        if (url == null) {
            return null;
        }
        final String base = url.toString();
        // Picks '&' when the URL already has a query, so existing parameters are kept, e.g.
        // "...?v=1" becomes "...?v=1&" followed by the new query.
        return base + (base.indexOf('?') < 0 ? '?' : '&') + query;
    }

    private static void startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Catching the exception keeps a missing handler from crashing the caller, and the
            // logged action shows which intent had no handler.
            Log.e(tag, "No activity for " + intent.getAction(), e);
        }
    }
}
