package com.pridelix.schoolbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pridelix.schoolbus.http.HttpClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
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

    /** A tester's call of the stand-in server (a swipe, a bus change), which must answer 200. */
    static void post(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:7264" + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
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

    /** Waits until the AsyncTasks started so far (run one by one) are done and the main looper has taken their results. */
    static void finishAsyncTasks() {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
    }

    /**
     * Ends the screens' send-code countdowns as leaving them does, and lets each counting thread
     * post its last tick into this test rather than into a later one.
     */
    static void endCountdowns(Activity... screens) throws Exception {
        for (Activity screen : screens) {
            Field counting = screen.getClass().getDeclaredField("isOnTime");
            counting.setAccessible(true);
            counting.set(screen, false);
        }
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the field shows the error message, then clears it. */
    static void waitForError(Activity screen, int field, int message) {
        TextView view = screen.findViewById(field);
        waitUntil(() -> screen.getString(message).equals(String.valueOf(view.getError())));
        view.setError(null);
    }

    /** Opens the next screen the caller started (checking its class; permission requests skipped), as Android would. */
    static <T extends Activity> T open(Activity caller, Class<T> cls) {
        Intent started;
        do {
            waitUntil(() -> shadowOf(caller).peekNextStartedActivity() != null);
            started = shadowOf(caller).getNextStartedActivity();
        } while (started.getComponent() == null);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Hands the result of a screen that closed itself back to the screen that started it. */
    static void returnResult(Activity caller, Activity closed) {
        assertTrue(closed.isFinishing());
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
    }

    /** Waits for the auth code the stand-in server sends to a phone (the SMS the user reads). */
    static String authCode(String ccode, String phone) {
        String[] code = new String[1];
        waitUntil(() -> {
            try {
                String answer = new HttpClient("http://127.0.0.1:7264/test/authcode?ccode=" + ccode + "&phone=" + phone, null,
                        HttpClient.HTTP_TYPE.GET).postHandler();
                JSONObject data = new JSONObject(answer).optJSONObject("data");
                code[0] = data == null ? null : data.getString("authcode");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return code[0] != null;
        });
        return code[0];
    }

    /** Waits for the app's next dialog, checks its message and taps its OK button. */
    static void answerDialog(String message) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Signs the sample parent in from a fresh login screen and opens the main screen it starts (its controller). */
    static ActivityController<MainActivity> signInToMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent main = signIn(login, "+95", PHONE, PASSWORD);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }
}
