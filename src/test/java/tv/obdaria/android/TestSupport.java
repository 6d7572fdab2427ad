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
        Services.getUserSettings().createProfile(username, username + "@example.com", PASSWORD, PASSWORD,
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
