package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, waiting for the app's threads, signing in. */
final class TestSupport {
    static final String PHONE = "9123456789";
    static final String PASSWORD = "123456";

    private TestSupport() {
    }

    /** The shipped sample data as text, for tests that change a part of it. */
    static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/standin/sample.json")), "UTF-8");
    }

    static void startServer(String json) throws Exception {
        StandInServer.startJson(json, "stubs/standin", 7264);
    }

    /** Runs the main looper (and its clock) until the condition holds, while the app's threads work. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Fills the login form, taps sign in and returns the intent it starts (null if none). */
    static Intent signIn(LoginActivity login, String ccode, String phone, String password) {
        type(login, R.id.login_tv_country_code, ccode);
        type(login, R.id.user_phone, phone);
        type(login, R.id.password, password);
        shadowOf(login).clearNextStartedActivities();
        login.findViewById(R.id.sign_in_button).performClick();
        waitUntil(() -> login.findViewById(R.id.login_progress).getVisibility() != android.view.View.VISIBLE);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs the sample parent in from a fresh login screen and opens the main screen it starts. */
    static MainActivity signInToMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent main = signIn(login, "+95", PHONE, PASSWORD);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }
}
