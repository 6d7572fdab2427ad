package tv.obdaria.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import accountauth.AuthAccountManager;
import app.clip.Services;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubserver.ApiServer;

/**
 * What the tests share: the host's part (the stand-in server, PATCH on the JVM), waiting for
 * Volley's answers on the main looper, and a signed-up user.
 */
public final class TestSupport {
    public static final String PASSWORD = "secret123";

    static {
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
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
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
        HttpURLConnection c = (HttpURLConnection) new java.net.URL("http://127.0.0.1:" + ApiServer.PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (jsonBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(jsonBody.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() >= 300) {
            fail(method + " " + path + ": " + c.getResponseCode());
        }
        String text = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        return new org.json.JSONObject(text.isEmpty() ? "{}" : text);
    }

    /**
     * Android's HttpURLConnection sends PATCH; the JVM's refuses it unless it is in the list of
     * methods it allows, so the host adds it there.
     */
    private static void allowPatch() {
        // Reading the static field below needs the class initialised first.
        HttpURLConnection.getFollowRedirects();
        try {
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            String[] allowed = (String[]) unsafe.getObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods));
            if (!Arrays.asList(allowed).contains("PATCH")) {
                String[] withPatch = Arrays.copyOf(allowed, allowed.length + 1);
                withPatch[allowed.length] = "PATCH";
                unsafe.putObject(unsafe.staticFieldBase(methods), unsafe.staticFieldOffset(methods), withPatch);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
