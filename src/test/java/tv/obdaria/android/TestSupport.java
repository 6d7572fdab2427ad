package tv.obdaria.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import accountauth.AuthAccountManager;
import api.request.ScheduleRequest;
import api.request.ScheduleByIdRequest;
import app.clip.Services;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import model.Schedule;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;
import tv.obdaria.android.activity.OauthActivity;

/**
 * What the tests share: the host's part (the stand-in server, PATCH on the JVM), waiting for
 * Volley's answers on the main looper, and a signed-up user.
 */
public final class TestSupport {
    /**
     * Every user that signUp creates gets this password.
     */
    public static final String PASSWORD = "secret123";

    static {
        // Runs once, on first use of the class, so any test that touches these helpers can send
        // PATCH.
        allowPatch();
    }

    private TestSupport() {
    }

    public static ApiServer startServer() {
        return ApiServer.start();
    }

    /**
     * The stand-in server for each test: {@code @Rule public final TestSupport.Server server = new
     * TestSupport.Server();} starts it before the test and stops it after; {@code server.api} is it.
     */
    public static final class Server extends ExternalResource {
        /**
         * Null until before() runs.
         */
        public ApiServer api;

        @Override
        protected void before() {
            api = startServer();
        }

        @Override
        protected void after() {
            api.stop();
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, not the looper's clock, so it allows ten real seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle() runs the tasks already due on the main looper without moving its clock; the
            // condition is checked after each pass, so one that already holds returns after the
            // first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("condition not met within 10 s");
            }
            try {
                // The short sleep lets worker threads, such as Volley's, post their answers before
                // the next pass.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs a new user up through the app's account manager, as the sign-up screen does, and
     * waits until the account is added.
     */
    public static void signUp(String username) {
        // A one-element array lets the anonymous callback set a flag that the lambda below reads.
        boolean[] done = new boolean[1];
        Services.getUserSettings().createProfile(username, username, username + "@example.com", PASSWORD,
                new AuthAccountManager.ProfileCallback() {
                    @Override
                    public void onSuccess(Intent intent) {
                        done[0] = true;
                    }

                    @Override
                    public void onError(int errorCode) {
                        fail("sign-up failed: " + errorCode);
                    }
                });
        waitFor(() -> done[0]);
        // A completed sign-up must also leave the app logged in.
        assertTrue(Services.getUserSettings().isLoggedIn());
    }

    /**
     * A test's own call to the stand-in server's API as the signed-in user (the app's stored
     * token), to read or set what the server stores. Returns the JSON reply; fails on an error.
     */
    public static org.json.JSONObject api(String method, String path, String jsonBody) throws Exception {
        return apiAs(Services.getUserSettings().peekAuthToken(), method, path, jsonBody);
    }

    /** The same call with another user's access token (for one the app is not signed in as). */
    public static org.json.JSONObject apiAs(String token, String method, String path, String jsonBody) throws Exception {
        // Always connects to the loopback address at ApiServer.PORT; path is appended as given, so
        // it must start with a slash.
        HttpURLConnection c = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + ApiServer.PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        // A body is sent only when one is given, and output must be enabled before the stream is
        // opened.
        if (jsonBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(jsonBody.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // Any status of 300 or more fails the test, redirects included.
        if (c.getResponseCode() >= 300) {
            fail(method + " " + path + ": " + c.getResponseCode());
        }
        String text = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        // An empty body, e.g. from a reply without content, is read as an empty JSON object, so
        // callers always get one.
        return new org.json.JSONObject(text.isEmpty() ? "{}" : text);
    }

    /** The live schedules, as the schedule tab fetches them. */
    public static List<Schedule> liveSchedules() {
        List<Schedule> live = new ArrayList<>();
        // The request is queued on the app's session store; success collects the page's clips, and
        // an error is rethrown as an AssertionError.
        Services.getSessionStore().add(new ScheduleRequest("America/New_York", null,
                page -> live.addAll(page.clips), e -> { throw new AssertionError(e); }));
        // An empty page keeps this waiting until waitFor fails after ten seconds.
        waitFor(() -> !live.isEmpty());
        return live;
    }

    /** The schedule {@code slots} slots before a live one, on the same channel: recorded whole. */
    public static Schedule earlierSchedule(Schedule live, int slots) {
        Schedule[] found = new Schedule[1];
        // The id steps back ten per slot: slots 2 from id 500 asks for id 480.
        Services.getSessionStore().add(new ScheduleByIdRequest(live.id - 10 * slots, "America/New_York", null,
                s -> found[0] = s, e -> { throw new AssertionError(e); }));
        waitFor(() -> found[0] != null);
        return found[0];
    }

    /** The device is at this place: the location permission granted, the network provider on and its fix. */
    public static void simulateLocation(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Permission, provider and fix are all set through Robolectric's shadows, and the fix is
        // reported by the network provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(locations).simulateLocation(here);
    }

    /** The activity's fragment of this class (a tab of the main screen); fails if there is none. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Fragments are searched in the manager's order, and the first instance of the type wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The next activity the host started for a result, once it has started one. */
    public static Intent startedForResult(Activity host) {
        // peek leaves the intent queued and the get below then takes it, so a second call waits
        // for the next one.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /**
     * The user approves on the provider's page that OauthActivity opens: the provider (the stand-in
     * server) answers with its redirect (its oauth_token replaced unless {@code oauthToken} is null),
     * the WebView hands it to the page's client, and the result goes back to the host.
     */
    public static void approveOauth(Activity host, Intent oauthIntent, String oauthToken) throws Exception {
        OauthActivity oauth = Robolectric.buildActivity(OauthActivity.class, oauthIntent).setup().get();
        // The page is the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the provider's Location header stays readable.
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        c.disconnect();
        if (oauthToken != null) {
            // Only the first oauth_token value is replaced: oauth_token=abc&x=1 with t1 becomes
            // oauth_token=t1&x=1.
            redirect = redirect.replaceFirst("oauth_token=[^&]*", "oauth_token=" + oauthToken);
        }
        // The page's client must claim the redirect, and handling it must finish the activity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        assertTrue(oauth.isFinishing());
        // The result code and data go back to the host as the answer to the same intent it
        // started.
        shadowOf(host).receiveResult(oauthIntent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JVM's refuses it unless it is in the list of
     * methods it allows, so the host adds it there.
     */
    private static void allowPatch() {
        // Reading the static field below needs the class initialised first.
        HttpURLConnection.getFollowRedirects();
        try {
            // This static field holds the method names the JVM's connection accepts.
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            // The array is read, and later written, through Unsafe at the field's static base and
            // offset rather than through Field.set.
            String[] allowed = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
            // A copy with one extra slot is written back only when PATCH is missing, so a second
            // run changes nothing.
            if (!Arrays.asList(allowed).contains("PATCH")) {
                String[] withPatch = Arrays.copyOf(allowed, allowed.length + 1);
                withPatch[allowed.length] = "PATCH";
                unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), withPatch);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an AssertionError during class initialisation, so the
            // first test that uses these helpers fails.
            throw new AssertionError(e);
        }
    }
}
